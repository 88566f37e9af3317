/*
 * Static, non-final fields shared by the whole process, so readers must allow for the 0 values.
 */
package com.dalvito.migosnewsongs;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout read it on its first
 * hardware-accelerated draw; 0 until then.
 */
public class MaxTextureSize {
    public static int width;
    public static int height;
}
