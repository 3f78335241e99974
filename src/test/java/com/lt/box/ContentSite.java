package com.lt.box;

import com.example.books.ContentServer;

import java.io.File;
import java.net.BindException;

/**
 * Starts the content-server stand-in on the port the JVM proxy setting names, once per run.
 */
public class ContentSite {

    public static void start() throws Exception {
        if (ContentServer.get() != null) {
            return;
        }
        try {
            ContentServer.start(new File(System.getProperty("content.site")), Integer.getInteger("http.proxyPort"));
        } catch (BindException alreadyRunning) {
            // started by an earlier sandbox of this run
        }
    }
}
