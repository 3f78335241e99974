/*
 * Runs MainActivity.DownloadJsonFile against the local content site and checks where its result
 * ends up. On success the grade-list JSON lands in the file cache, keyed by the MD5 of
 * FileUrl.GradeListUrl. On a failed answer a toast appears and no cache file is written. Both
 * tests share run(), which executes the task and blocks until AsyncTask reports FINISHED, and
 * cached(), which derives the cache path from whatever URL is current at the time.
 */
package com.lt.box;

import android.app.Application;
import android.os.AsyncTask;

import com.lt.box.book.BookHelper;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDownloadJsonFileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The grade list is downloaded into the file cache under the MD5 of its URL. */
    @Test
    public void downloadsGradeListIntoFileCache() throws Exception {
        ContentSite.start();
        run();
        // The expected text is the file the content site serves from the directory in the
        // content.site system property. Both sides go through readStrFromFile, so line handling
        // cannot make them differ.
        File served = new File(System.getProperty("content.site"), "json/grade.json");
        assertEquals(Tools.readStrFromFile(served), Tools.readStrFromFile(cached()));
    }

    @Test
    public void failedAnswerToastsAndLeavesNoFile() throws Exception {
        ContentSite.start();
        String gradeListUrl = FileUrl.GradeListUrl;
        // GradeListUrl is a mutable static, so the finally block restores it for later tests in
        // the same JVM. Meanwhile cached() keys on the missing URL, which is the file that must
        // not exist.
        FileUrl.GradeListUrl = "http://books.example/json/missing.json";
        try {
            run();
            assertEquals("服务器连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
            assertFalse(cached().exists());
        } finally {
            FileUrl.GradeListUrl = gradeListUrl;
        }
    }

    private void run() throws Exception {
        MainActivity.DownloadJsonFile task = new MainActivity.DownloadJsonFile(app);
        task.execute();
        // execute() returns at once and the work runs off the main thread, so the test waits on
        // the task status rather than the looper.
        Idle.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private File cached() {
        // The key is taken from GradeListUrl at call time, so a changed URL changes the file
        // checked.
        return BookHelper.getInstance().getFileFromFileCache(app, MD5.getMD5(FileUrl.GradeListUrl));
    }
}
