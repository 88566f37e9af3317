/*
 * Checks that the layout records the largest bitmap size of the first hardware-accelerated canvas
 * it draws on in the static MaxTextureSize fields, then stops drawing. A software canvas leaves
 * the fields alone and keeps the layout drawing, so a later hardware pass can still record the
 * limit.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxTextureSizeLinearLayoutTest {

    /**
     * Reports fixed limits of 4096 by 2048 and the chosen acceleration, so the recorded values can
     * be compared exactly.
     */
    private static Canvas canvas(final boolean hardware) {
        return new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return hardware;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        };
    }

    @Test
    public void recordsTheLimitOnTheFirstHardwareDrawAndKeepsDrawingUntilThen() {
        // The fields are static and outlive other tests in the same JVM, so they are reset to 0
        // first.
        MaxTextureSize.width = 0;
        MaxTextureSize.height = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);

        layout.onDraw(canvas(false));
        assertEquals(0, MaxTextureSize.width);
        assertFalse(layout.willNotDraw());

        // The hardware pass copies both limits and sets willNotDraw, so onDraw is not asked for
        // again.
        layout.onDraw(canvas(true));
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
        assertTrue(layout.willNotDraw());
    }
}
