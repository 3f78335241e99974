package com.lt.box;

import android.content.Context;

import com.lt.box.book.downLoad.DownLoadMgr;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Keeps the app's one-at-a-time download queue busy with a download that waits on a local socket
 * until closed (it then ends in error). A book from the local content site can otherwise arrive
 * before 我的课本 has reloaded the list that shows it.
 */
class HeldQueue implements AutoCloseable {

    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    private final Socket waiting;

    HeldQueue(Context context) throws IOException {
        File file = new File(context.getCacheDir(), "held.zip");
        file.createNewFile();
        server.setSoTimeout(10000);
        DownLoadMgr.getInstance().addTask("held", "http://127.0.0.1:" + server.getLocalPort() + "/", file);
        waiting = server.accept();
    }

    @Override
    public void close() throws IOException {
        waiting.close();
        server.close();
        DownLoadMgr.getInstance().remove("held");
    }
}
