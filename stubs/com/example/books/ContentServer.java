/*
 * Stand-in for the book content server at http://books.example/ (grade and book lists under json/,
 * the banner, book zips, catalogue zips, covers, page images and MP3s). Clients reach it through
 * the JVM proxy settings http.proxyHost/http.proxyPort pointing at this machine, so requests
 * arrive with an absolute URI ("GET http://books.example/json/1a.json HTTP/1.1"); a plain "/path"
 * works too. It serves the files of one folder (stubs/site) by path, one thread per connection.
 */
package com.example.books;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ContentServer {

    private static ContentServer instance;

    private final File root;
    private final ServerSocket server;

    private ContentServer(File root, int port) throws IOException {
        this.root = root;
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Starts serving siteRoot on 127.0.0.1:port (0 picks a free port) and keeps it as the static
     * instance, stopping any earlier one. Point http.proxyHost at 127.0.0.1 (not "localhost").
     */
    public static synchronized ContentServer start(File siteRoot, int port) throws IOException {
        if (instance != null) {
            instance.stop();
        }
        final ContentServer s = new ContentServer(siteRoot, port);
        Thread t = new Thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        }, "ContentServer");
        t.setDaemon(true);
        t.start();
        instance = s;
        return s;
    }

    /** The running instance, or null. */
    public static synchronized ContentServer get() {
        return instance;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (ContentServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "ContentServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            long rangeStart = -1;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    String v = line.substring(colon + 1).trim();
                    // Only an open-ended range such as "bytes=100-" is read. A range like
                    // "bytes=0-99" or "bytes=-500" leaves rangeStart at -1, so the whole file goes
                    // out as 200 OK. An HTTP/1.1 server that supports ranges would answer 206 with
                    // just those bytes.
                    if (v.startsWith("bytes=") && v.endsWith("-")) {
                        try {
                            rangeStart = Long.parseLong(v.substring(6, v.length() - 1).trim());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                send(out, "400 Bad Request", null, -1, -1);
                return;
            }
            // HEAD also gets 405 here, while general-purpose HTTP/1.1 servers answer HEAD like
            // GET, without the body.
            if (!parts[0].equals("GET")) {
                send(out, "405 Method Not Allowed", null, -1, -1);
                return;
            }
            File file = resolve(parts[1]);
            if (file == null || !file.isFile()) {
                send(out, "404 Not Found", null, -1, -1);
                return;
            }
            long length = file.length();
            if (rangeStart >= 0 && rangeStart >= length && length > 0) {
                String h = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                out.write(h.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            if (rangeStart >= 0 && length > 0) {
                send(out, "206 Partial Content", file, rangeStart, length);
            } else {
                send(out, "200 OK", file, 0, length);
            }
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Maps "http://host/a/b" or "/a/b" (query dropped) to a file under root; null on "..". */
    private File resolve(String uri) throws IOException {
        String path = uri;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        path = URLDecoder.decode(path, "UTF-8");
        File f = root;
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) {
                continue;
            }
            if (seg.equals("..") || seg.contains("\\")) {
                return null;
            }
            f = new File(f, seg);
        }
        return f;
    }

    /** Writes the status and headers, then the file from offset start (length -1: no body). */
    private static void send(OutputStream out, String status, File file, long start, long length)
            throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (length < 0) {
            h.append("Content-Length: 0\r\n");
        } else {
            h.append("Content-Type: ").append(contentType(file)).append("\r\n");
            if (status.startsWith("206")) {
                h.append("Content-Range: bytes ").append(start).append('-').append(length - 1)
                        .append('/').append(length).append("\r\n");
            }
            h.append("Content-Length: ").append(length - start).append("\r\n");
        }
        // Every response closes the connection, so a client cannot reuse it for a second request
        // as HTTP/1.1 keep-alive would allow.
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
        if (file != null && length >= 0) {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(start);
                byte[] buf = new byte[16384];
                int n;
                while ((n = raf.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                raf.close();
            }
        }
        out.flush();
    }

    private static String contentType(File file) {
        String n = file == null ? "" : file.getName().toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** Reads one header line (without CR LF) as ISO-8859-1; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Runs by hand: java com.example.books.ContentServer SITE_FOLDER PORT */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ContentServer SITE_FOLDER PORT");
            System.exit(2);
        }
        ContentServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
