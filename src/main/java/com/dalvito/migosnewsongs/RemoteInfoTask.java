/*
 * Fetches a stream server's one-line status page in the background and turns it into
 * StreamMetadata for the listener handed to the InfoTask base. doInBackground derives the page
 * address from the stream URL, reads the whole answer as UTF-8 and passes it to parse. A bad URL,
 * a non-200 answer, an I/O error or a malformed line all end as null, never as an exception.
 */
package com.dalvito.migosnewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of a live stream's Shoutcast server (same scheme, host and port as
 * the stream URL) into a StreamMetadata; null when the answer fails or is malformed.
 */
public class RemoteInfoTask extends InfoTask<String, StreamMetadata> {

    public RemoteInfoTask(Listener<StreamMetadata> listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer but 200 gives null without its body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
     * title", taken from between body tags when there are any; the song title may hold commas.
     * Null when a figure is missing or not a number.
     */
    private static StreamMetadata parse(String page) {
        String text = page;
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // The tags are used only when both are found with the close after the open; otherwise the
        // whole page is parsed.
        if (start >= 0 && end > start) {
            text = page.substring(start + "<body>".length(), end);
        }
        // A limit of 7 leaves every comma after the sixth in the title: "5,1,9,100,4,128,Hey, You"
        // gives the title "Hey, You".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
