/*
 * Pins down the Tools helpers on edge inputs: escape decoding and its refusal of bad hex,
 * selective URL encoding, line joining when reading a file, failure reporting when copying, and
 * background unzipping watched through zip4j's progress monitor.
 */
package com.lt.box;

import com.lt.box.comm.utils.Tools;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** The text, address and archive helpers the downloads and book lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unicode2Utf8DecodesEscapes() {
        // Mixed-case hex such as 4e2D decodes, and so do the escapes \t, \n and \".
        assertEquals("中文\tA\n\"b", Tools.unicode2Utf8("\\u4e2D\\u6587\\tA\\n\\\"b"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unicode2Utf8RefusesBadHex() {
        Tools.unicode2Utf8("\\u12G4");
    }

    @Test
    public void toURLStringEncodesSpacesAndWideCharactersOnly() {
        // The space and the CJK characters become %20 and UTF-8 percent bytes. é, ? and = stay
        // literal.
        assertEquals("http://h/a%20b/%E8%AF%BE%E6%9C%ACé.zip?x=1", Tools.toURLString("http://h/a b/课本é.zip?x=1"));
    }

    @Test
    public void readStrFromFileGoesOnPastABlankLine() throws Exception {
        File json = folder.newFile("grade.json");
        Files.write(json.toPath(), "{\"a\":1,\n\n\"b\":2}\n".getBytes("UTF-8"));
        // Every line break is dropped, the blank one included, and lines are joined with no
        // separator.
        assertEquals("{\"a\":1,\"b\":2}", Tools.readStrFromFile(json));
    }

    @Test
    public void copyFileReportsAFailedWrite() throws Exception {
        File so = folder.newFile("libmp3.so");
        Files.write(so.toPath(), new byte[8 * 1024]);
        // /dev/full opens for writing but every write fails for lack of space. The 8 KiB source
        // guarantees a write is attempted, so copyFile must return false.
        assertFalse(Tools.copyFile(so.getPath(), "/dev/full")); // a full disk
    }

    @Test
    public void unzipFileExtractsIntoNewFolderInBackground() throws Exception {
        File dest = new File(folder.getRoot(), "books/tape");
        ZipFile zip = Tools.unzipFile(new File("src/main/assets/tape1a_0.zip"), dest.getPath());
        // unzipFile returns while extraction still runs, so the test waits for the monitor to
        // return to READY before reading the result.
        Idle.until(() -> zip.getProgressMonitor().getState() == ProgressMonitor.STATE_READY);
        assertEquals(ProgressMonitor.RESULT_SUCCESS, zip.getProgressMonitor().getResult());
        assertTrue(new File(dest, "book.json").isFile());
        // The bookshow folder from the bundled asset archive holds 12 entries.
        assertEquals(12, new File(dest, "bookshow").list().length);
    }
}
