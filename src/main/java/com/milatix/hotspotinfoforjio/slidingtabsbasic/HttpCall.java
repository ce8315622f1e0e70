package com.milatix.hotspotinfoforjio.slidingtabsbasic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the router's status pages and reads values out of them.
 */
public class HttpCall {

    /**
     * GETs url on a thread of its own, so callers on the main thread may use it too, and waits for
     * it within the timeouts. Returns the body, or "" when the router can't be reached or answers
     * with an error.
     */
    public static String getHttpResponse(final String url, final int connectTimeout, final int readTimeout) {
        final StringBuffer body = new StringBuffer();
        Thread request = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuffer read = new StringBuffer();
                try {
                    URL target = new URL(url);
                    // A bare host means its root page "/", as Android asks for it, also through a
                    // proxy.
                    if (target.getPath().isEmpty())
                        target = new URL(url + "/");
                    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null)
                            read.append(line).append('\n');
                        reader.close();
                    }
                    connection.disconnect();
                    body.append(read);
                } catch (Exception e) {
                }
            }
        });
        request.start();
        try {
            request.join(connectTimeout + readTimeout);
        } catch (InterruptedException e) {
        }
        return body.toString();
    }

    /**
     * The text between the first opening tag and the last closing tag of id, nested tags kept. id
     * may be given as a tag itself ("<user>"). Returns "" when xml holds no such tag.
     */
    public static String getValueByID(String xml, String id) {
        if (xml == null)
            return "";
        String tag = id.replace("<", "").replace(">", "");
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.lastIndexOf("</" + tag + ">");
        if (start < 0 || end < start)
            return "";
        return xml.substring(start + tag.length() + 2, end);
    }

    /**
     * The text of tag in one device's piece of the users list, "" when absent.
     */
    public static String getXmlTagValue(String piece, String tag) {
        return getValueByID(piece, tag);
    }
}
