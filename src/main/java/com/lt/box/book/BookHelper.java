/*
 * Resolves where textbook data, audio, page images, recordings and download temp files live, and
 * loads book data and images from them, through one eagerly created shared instance. Every path is
 * built from the relative directory fields below. The demo book lives under the app cache, and
 * every other book lives under the directory that Tools.getSafeSDSubDir resolves. Book JSON is
 * parsed with Tools.getJsonClass and accepted only when its page list is present. Network images
 * are saved to a file cache named by the MD5 of their URL, and purchase checks read the my-books
 * content provider, falling back to shared preferences.
 */
package com.lt.box.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lt.box.book.bean.BookJson;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.ui.BookMainActivity;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookHelper {

    private static final String tag = "BookHelper";
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static BookHelper ourInstance = new BookHelper();
    // 课本数据文件的名称
    private String bookJsonName = "book.json";
    /**
     * Top-level folder for both the book and the recording paths, giving ltbox/main/books/<bookID>
     * for books and ltbox/local/records/ for recordings.
     */
    private String packageName = "ltbox";
    // 课本的主存储路径
    private String mainBookDir = packageName + File.separator + "main" + File.separator + "books";
    // 录音的存储路径
    private String audioRecordDir = packageName + File.separator + "local" + File.separator + "records";
    // 下载课本的临时文件名
    private String downLoadTempFileName = "all.tmp";
    // 获取高质量音频的目录
    private String bookHighQualityDir = "hiq";
    // demo课本的ID
    private String demoBookID = "tape1a_0";
    // demo课本文件存储根目录
    private String bookDemoDir = "demo_book";
    // 课本文件路径
    private String bookShowDir = "bookshow";
    // 图片缓存
    private String bookFileCacheDir = "file_cache";
    /**
     * Cache subfolder for book data, used by getFileFromBookCache and getSafeBookCacheDir; images
     * saved by setImageView go to bookFileCacheDir instead.
     */
    private String bookCacheDir = "book_cache";

    private BookHelper() {

    }

    public static BookHelper getInstance() {
        return ourInstance;
    }

    /**
     * 将demo课本复制到缓存目录中
     */
    public void copyAndUnzipDemoBook(Context context) {
        try {
            // The asset is copied into <cache>/demo_book/ and then unzipped into
            // <cache>/demo_book/tape1a_0, the same path getDemoBookCachePath builds.
            String filaPath = demoBookID + ".zip";

            boolean isSuccessCopy = Tools.copyFromAssert2Cache(context, filaPath,
                    File.separator + bookDemoDir + File.separator);

            // The unzip runs only after a successful copy and a second existence check; any
            // exception from either step is caught and dropped, so callers get no failure signal.
            if (isSuccessCopy) {
                // 解压文件
                File file = new File(context.getCacheDir().getAbsolutePath() + File.separator + bookDemoDir + File.separator + demoBookID + ".zip");
                if (file.exists()) {
                    Tools.unzipFile(file, context.getCacheDir().getAbsolutePath()
                            + File.separator + bookDemoDir + File.separator + demoBookID);
                    Log.i(tag, "copyAndUnzipDemoBook suc");
                } else {
                    Log.i(tag, "copyAndUnzipDemoBook f dos not exist");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取课本的页数
     *
     * @param bookJson 课本数据
     * @return 页数
     */
    public int getBookPageCount(BookJson bookJson) {
        // Throws if bookpage is null; objects returned by getBookJson and getBookJsonInCache
        // always have it set.
        return bookJson.bookpage.size();
    }

    public File getSafeBookRootDir(Context context, String bookID) {
        // The demo ID maps to demo_book/<bookID> under the cache, where copyAndUnzipDemoBook puts
        // it; every other ID maps to ltbox/main/books/<bookID> on the SD sub directory.
        if (bookID.equals(demoBookID)) {
            return Tools.getSafeCacheSubDir(context, bookDemoDir + File.separator + bookID);
        } else {
            return Tools.getSafeSDSubDir(context, mainBookDir + File.separator + bookID);
        }
    }


    /**
     * 获取可用的音频录音根目录
     *
     * @param context 上下文,用于获取存储路径
     * @return 可用的录音根目录
     */
    public File getSafeRecordRootDir(Context context) {
        return Tools.getSafeSDSubDir(context, audioRecordDir + File.separator);
    }

    /**
     * 获取课本中的音频文件
     *
     * @param context 上下文，用来获取存储路径
     * @param bookID  课本ID，用来标示课本
     * @param audio   音频文件名
     * @return 文件
     */
    public File getBookAudio(Context context, String bookID, String audio, boolean isHight) {
        File safeBookRootDir = getSafeBookRootDir(context, bookID);
        // High-quality audio sits one level down, e.g. <root>/hiq/<audio> instead of
        // <root>/<audio>.
        if (isHight) {
            safeBookRootDir = new File(safeBookRootDir, bookHighQualityDir);
        }

        File audioFile = new File(safeBookRootDir, audio);
        // Null, rather than a File that does not exist, tells callers the audio is not on disk.
        if (!audioFile.exists()) {
            return null;
        }
        return audioFile;
    }

    /**
     * 获取课本页面图片
     *
     * @param context 上下文，用来获取存储路径
     * @param bookID  课本ID，用来标示课本
     * @param pic     图片文件名
     * @return 文件
     */
    public File getBookPagePic(final Context context, String bookID, String pic) {
        File safeBookRootDir = getSafeBookRootDir(context, bookID);
        File file = new File(safeBookRootDir, bookShowDir + File.separator + pic);
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * 获取缓存课本页面图片
     *
     * @param context 上下文，用来获取存储路径
     * @param pic     图片文件名
     * @return 文件
     */
    public File getCacheBookPagePic(final Context context, String pic) {
        // Same check as getBookPagePic, but the name is looked up directly in the book cache, with
        // no book ID or bookshow folder in the path.
        File file = getFileFromBookCache(context, pic);
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * Reads a book's JSON from the book cache, where the file is named by the book ID itself
     * rather than book.json; returns null when the file is missing or parses without a page list.
     */
    public BookJson getBookJsonInCache(final Context context, String bookID) {
        File file = getFileFromBookCache(context, bookID);
        if (!file.exists()) {
            return null;
        }

        BookJson bookJson = Tools.getJsonClass(file, BookJson.class);
        if (bookJson.bookpage == null) {
            return null;
        }
        return bookJson;
    }

    /**
     * 获取课本类对象
     *
     * @param context 上下文，用来获取存储路径
     * @param bookID  课本ID，用来标示课本
     * @return 课本类
     */
    public BookJson getBookJson(final Context context, String bookID) {
        // The root comes from getSafeBookRootDir, so the demo ID reads the unzipped cache copy.
        File bookRootFile = getSafeBookRootDir(context, bookID);
        File bookJsonFile = new File(bookRootFile, bookJsonName);
        if (!bookJsonFile.exists()) {
            return null;
        }

        BookJson bookJson = Tools.getJsonClass(bookJsonFile, BookJson.class);
        // A file that parses but lacks bookpage counts as a missing book, which keeps
        // getBookPageCount from failing on this method's results.
        if (bookJson.bookpage == null) {
            return null;
        }
        return bookJson;
    }

    /**
     * Unlike getSafeBookRootDir, this always maps to the SD path, even for the demo ID.
     */
    public File getSafeBookDirInSD(Context context, String bookID) {
        return Tools.getSafeSDSubDir(context, mainBookDir + File.separator + bookID);
    }

    /**
     * 获取课本下载临时文件
     *
     * @param context 上下文，用来获取存储路径
     * @param bookID  课本ID，用来标示课本
     * @return 临时文件
     */
    public File getSafeDownLoadTempFile(Context context, String bookID) {
        File subDirTemp = Tools.getSafeSDSubDir(context, mainBookDir + File.separator + bookID);
        Log.i(tag, "getSafeDownLoadTempFile subDir : " + subDirTemp);
        // all.tmp is created if absent, parent folders first; a failure is only printed, and the
        // File is returned anyway, so it may not exist on return.
        File fileTemp = new File(subDirTemp, downLoadTempFileName);
        if (!fileTemp.exists()) {
            try {
                fileTemp.getParentFile().mkdirs();
                fileTemp.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileTemp;
    }

    public boolean checkDownLoadTempFileExist(Context context, String bookID) {
        File subDirTemp = Tools.getSafeSDSubDir(context, mainBookDir + File.separator + bookID);
        // listFiles gives null when the path is not a readable directory, and that case returns
        // true; otherwise the result is whether all.tmp is in the book folder.
        if (subDirTemp.listFiles() == null) {
            return true;
        } else {
            File fileTemp = new File(subDirTemp, downLoadTempFileName);
            return fileTemp.exists();
        }
    }

    public boolean isDemo(String bookID) {
        if (demoBookID.equals(bookID)) {
            return true;
        }
        return false;
    }

    /**
     * 获取demo课本的ID
     * @return demo课本的ID
     */
    public String getDemoBookID() {
        return demoBookID;
    }

    /**
     * 获取demo课本的解压后的根文件夹路径
     * @param context 上下文对象
     * @return demo课本的解压后的根文件夹路径
     */
    public String getDemoBookCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath()
                + File.separator
                + bookDemoDir
                + File.separator
                + demoBookID;
    }

    /**
     * 构建demo课本的条目对象
     * @param context 上下文对象
     * @return demo课本的条目对象
     */
    public BookList.Item getDemoBookItem(Context context) {
        BookList.Item demoBook = null;
        try {
            // The demo entry is parsed from the asset <demoBookID>.json; any exception leaves the
            // result null.
            demoBook = Tools.getJsonClass(Tools.getFileFromAssets(context, demoBookID + ".json"),
                    BookList.Item.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return demoBook;
    }

    public File getFileFromFileCache(Context context, String file) {
        return Tools.getFileFromCache(context, bookFileCacheDir, file);
    }

    public File getFileFromBookCache(Context context, String file) {
        return Tools.getFileFromCache(context, bookCacheDir, file);
    }

    public File getSafeBookCacheDir(Context context) {
        File subDir = Tools.getSafeCacheSubDir(context, bookCacheDir);
        if (!subDir.exists()) {
            subDir.mkdirs();
        }
        return subDir;
    }


    public void setImageView(final Context context, final ImageView imageView, String url, final int error_id, boolean isHttps) {
        try {
            // The MD5 of the whole URL names the cached file, so URLs that differ only in their
            // query string get separate entries.
            String md5 = MD5.getMD5(url);
            final File file = getFileFromFileCache(context, md5);
            if (file.exists()) {
                Log.i(tag, "image from cache: " + file);
                // An error_id of -1 means no placeholder; any other resource id is shown while the
                // cached file loads.
                if (error_id == -1) {
                    Glide.with(context)
                            .load(file)
                            .skipMemoryCache(isHttps)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imageView);
                } else {
                    Glide.with(context)
                            .load(file)
                            .skipMemoryCache(isHttps)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(error_id)
                            .into(imageView);
                }
                return;
            }

            Log.i(tag, "image from net: " + url);
            // Glide's disk cache is off in both branches because this method keeps its own copy;
            // isHttps only decides whether Glide's memory cache is skipped.
            Glide.with(context)
                    .load(Tools.toURLString(url))
                    .asBitmap()
                    .skipMemoryCache(isHttps)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                            // The base call shows the bitmap first. It is then written to the
                            // MD5-named file at quality 85, so the next call for this URL takes
                            // the cache branch above.
                            super.onResourceReady(bitmap, anim);
                            Log.i(tag, "save image ");
                            Tools.saveFile(bitmap, 85, file);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除url中"?"之后的部分（如时间戳）
     */
    public String deleteUrlTime(String url) {
        int i = url.indexOf("?");
        if (i > 0) {
            url = url.substring(0, i);
        }
        return url;
    }

    /**
     * 判断课程是否已被用户购买或者免费试用者
     */
    public boolean isCharge(Context context, String bookId) {
        // Each provider row is turned into an item and compared by bookid, and the scan stops at
        // the first match.
        Cursor cursor = context.getContentResolver().query(LtUri.myBooksUri, null, null, null, "bookid ASC");
        boolean isCharge = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookList.Item i = BookMainActivity.getBookItemByCursor(cursor);
                if (i.bookid.equals(bookId)) {
                    isCharge = true;
                    break;
                }
            }
            cursor.close();
            return isCharge;
        } else {
            // With no cursor from the provider, the answer comes from the Buy preferences, keyed
            // by the MD5 of the book ID, with false as the default.
            try {
                SharedPreferences preferences = context.getSharedPreferences("Buy", Context.MODE_PRIVATE);
                isCharge = preferences.getBoolean(MD5.getMD5(bookId), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isCharge;
        }
    }

    /**
     * 获取购买课本列表
     */
    public List<BookList.Item> getBookBuyList(Context context) {
        List<BookList.Item> list = new ArrayList<>();
        // Same query as isCharge, so items come sorted by bookid; a null cursor yields an empty
        // list, never null.
        Cursor cursor = context.getContentResolver().query(LtUri.myBooksUri, null, null, null, "bookid ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookList.Item i = BookMainActivity.getBookItemByCursor(cursor);
                list.add(i);
            }
            cursor.close();
        }
        return list;
    }
}
