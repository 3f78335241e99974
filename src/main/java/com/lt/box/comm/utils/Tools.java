package com.lt.box.comm.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Tools {
    /**
     * Log tag for most methods here; reName declares its own local tag, so its messages log under
     * "Utils".
     */
    private static final String tag = "Tools";

    // 将assets中的文件复制到缓存目录
    public static boolean copyFromAssert2Cache(Context ctx,
                                               String assertFileName, String childPath) {
        if (!checkAssertFileExist(ctx, assertFileName)) {
            Log.e(tag, "copyFromAssert2Cache " + assertFileName + "does not exist");
            return false;
        }

        // The parts are joined without separators, so childPath must start and end with '/', as
        // FileUrl.FileCacheDir does: "/file_cache/" and "a.json" give "<cache>/file_cache/a.json".
        String path = ctx.getCacheDir().getAbsolutePath() + childPath + assertFileName;
        // When the file is missing, checkFileExist also creates its parent directories, which lets
        // creatNewFile and the output stream below succeed.
        if (!checkFileExist(path)) {
            // A creation failure is only logged; the FileOutputStream below creates or truncates
            // the file itself, or fails into the catch and returns false.
            if (!creatNewFile(path)) {
                Log.e(tag, "copyFromAssert2Cache creat fail : " + path);
            }
        }

        // An existing target is overwritten with the asset's bytes; try-with-resources closes both
        // streams on every path.
        try (InputStream is = ctx.getAssets().open(assertFileName);
             FileOutputStream fos = new FileOutputStream(path)) {

            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            fos.close();
            is.close();
            return true;
        } catch (IOException e) {
            Log.w(tag, e.toString());
        }
        return false;
    }

    /**
     * 判断文件是否在assets中存在
     *
     * @param ctx
     * @param fileName 文件名字
     * @return
     */
    public static boolean checkAssertFileExist(Context ctx, String fileName) {
        AssetManager am = ctx.getAssets();
        try {
            // list("") returns only top-level asset names, so a name inside an asset subfolder
            // such as "books/a.json" never matches; the argument is trimmed, the listed names are
            // not.
            String arrays[] = am.list("");
            for (int i = 0; i < arrays.length; i++) {
                if (arrays[i].equals(fileName.trim())) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w(tag, e.toString());
        }
        return false;
    }


    /**
     * Extraction runs on a zip4j background thread because of setRunInThread(true), so extractAll
     * returns before the files are all written; the returned ZipFile is the handle for following
     * that work. Entry names are decoded as GBK, and a ZipException from opening or extracting
     * propagates.
     */
    public static ZipFile unzipFile(File srcFile, String destPath) throws ZipException {
        Log.i(tag, "unzipFile, src: " + srcFile + ", dest: " + destPath);

        File destDir = new File(destPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        ZipFile zipfile = new ZipFile(srcFile);
        zipfile.setFileNameCharset("GBK");
        zipfile.setRunInThread(true);// 设置异步解压

        zipfile.extractAll(destPath);
        return zipfile;
    }

    /**
     * A path with no parent part, such as "a.txt", makes getParentFile return null and throws
     * NullPointerException, so callers pass a path with a directory. A missing file gets its
     * parent directories created as a side effect.
     */
    public static boolean checkFileExist(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        } else {
            file.getParentFile().mkdirs();
            return false;
        }
    }

    /**
     * Returns false both when the file already exists and when creation throws IOException, for
     * example because a parent directory is missing.
     */
    public static boolean creatNewFile(String path) {
        File file = new File(path);
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Log.w(tag, e.toString());
        }
        return false;
    }

    /**
     * 解析JSON返回对象
     *
     * @param file
     * @param entityClass
     */
    public static <T> T getJsonClass(File file, Class<T> entityClass) {
        T t = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            InputStreamReader isr = new InputStreamReader(fis, "utf-8");
            Gson gson = new Gson();
            t = gson.fromJson(isr, entityClass);
        } catch (IOException e) {
            Log.w(tag, e.toString());
        }
        return t;
    }

    /**
     * No exceptions are caught, so malformed JSON throws a Gson runtime exception to the caller.
     */
    public static <T> T getJsonClass(String json, Class<T> entityClass) {
        Gson gson = new Gson();
        return gson.fromJson(json, entityClass);
    }

    public static File getSafeCacheDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * Creates the subdirectory on demand under the internal cache dir; the mkdirs result is not
     * checked, so the returned File may name a directory that does not exist.
     */
    public static File getSafeCacheSubDir(Context context, String subDir) {
        File rlt = new File(getSafeCacheDir(context), subDir);
        if (!rlt.exists()) {
            rlt.mkdirs();
        }
        return rlt;
    }

    /**
     * getExternalFilesDir can return null when external storage is unavailable; File(null, subDir)
     * then resolves subDir on its own, relative to the process directory. checkSDState checks this
     * case first.
     */
    public static File getSafeSDDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getSafeSDSubDir(Context context, String subDir) {
        File rlt = new File(getSafeSDDir(context), subDir);
        if (!rlt.exists()) {
            rlt.mkdirs();
        }
        return rlt;
    }

    /**********************************************************************
     * 函数名称：getStringByInputStream
     * 功能描述：根据输入流得到json字符串
     * 输入参数：@param is
     **********************************************************************/
    public static String getStringByInputStream(InputStream is, String charsetName) {
        String jsonStr = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] by = new byte[1024 * 8];
            int len = is.read(by, 0, by.length);

            while (len >= 0) {
                bos.write(by, 0, len);
                len = is.read(by, 0, by.length);
            }
            by = bos.toByteArray();
            jsonStr = new String(by, charsetName);
            bos.close();
        } catch (Exception e) {
            Log.w(tag, e.toString());
        }
        return jsonStr;
    }

    /**
     * Returns null when the asset is missing, because open throws; close runs whenever open
     * succeeds, since getStringByInputStream catches its own errors.
     */
    public static String getFileFromAssets(Context ctx, String assertFileName) {
        String str = null;
        InputStream is = null;
        try {
            is = ctx.getAssets().open(assertFileName);
            if (is != null) {
                str = getStringByInputStream(is, "utf-8");
            }
            is.close();
        } catch (Exception e) {
            Log.w(tag, e.toString());
        }
        return str;
    }

    /**
     * Only the directory is created; the returned File may not exist yet, so callers check
     * exists() before reading it.
     */
    public static File getFileFromCache(Context context, String cacheDirName, String cacheFileName) {
        File cacheDir = getSafeCacheSubDir(context, cacheDirName);
        File file = new File(cacheDir, cacheFileName);
        return file;
    }

    /**
     * 把文件内容读成字符串
     *
     * @param file 文件
     * @return 字符串数据
     */
    public static String readStrFromFile(File file) {
        StringBuilder builders = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            while (line != null) {
                builders.append(line);
                line = br.readLine();
            }
        } catch (Exception e) {
            Log.w(tag, e.toString());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builders.toString();
    }

    /**
     * 保存文件
     *
     * @param content         字段数据
     * @param file            文件
     * @param characterEncode
     */
    public static void saveFile(String content, File file,
                                String characterEncode) {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(
                    content.getBytes(characterEncode));
            if (!file.exists())
                file.createNewFile();

            FileOutputStream os = new FileOutputStream(file);
            byte[] by = new byte[1024 * 8];
            int len = is.read(by, 0, by.length);

            while (len >= 0) {
                os.write(by, 0, len);
                len = is.read(by, 0, by.length);
            }
            os.close();
            is.close();
        } catch (Exception e) {
            Log.w(tag, e.toString());
        }
    }

    /**
     * 保存文件
     *
     * @param is   字段数据
     * @param file 文件
     * @throws IOException
     */
    public static void saveFile(InputStream is, File file) throws IOException {
        if (!file.exists())
            file.createNewFile();

        FileOutputStream fos = new FileOutputStream(file);
        saveFile(is, fos);
        fos.close();

    }

    /**
     * Copies until read returns -1 and closes both streams only after a successful copy; if read
     * or write throws, both stay open and the caller must close them.
     */
    public static void saveFile(InputStream is, OutputStream fos) throws IOException {
        byte[] by = new byte[1024 * 4];
        int len = is.read(by, 0, by.length);

        while (len >= 0) {
            fos.write(by, 0, len);
            len = is.read(by, 0, by.length);
        }
        is.close();
        fos.close();

    }

    /**
     * 保存文件
     *
     * @param image   图片
     * @param quality
     * @param file    文件
     */
    public static void saveFile(Bitmap image, int quality, File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream os = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.close();

        } catch (Exception e) {
            Log.w(tag, e.toString());
        }
    }


    /**
     * 将网址format到UTF-8编码
     *
     * @param strURL
     * @return
     */
    public static String toURLString(String strURL) {
        char ch;
        int i, len;
        StringBuffer newString = new StringBuffer();
        for (i = 0, len = strURL.length(); i < len; ++i) {
            ch = strURL.charAt(i);
            if (ch == ' ') {
                newString.append("%20");
                continue;
            }
            if (ch >= 0x00 && ch <= 0xFF)
                newString.append(ch);
            else {
                try {
                    newString.append(URLEncoder.encode(String.valueOf(ch),
                            "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.w(tag, e.toString());
                }
            }
        }
        return newString.toString();
    }

    /**
     * 递归删除目录和文件
     *
     * @param fileOrDir
     */
    public static void deleteFiles(File fileOrDir) {
        if (fileOrDir.isFile()) {
            fileOrDir.delete();
        }

        if (fileOrDir.isDirectory()) {
            File[] files = fileOrDir.listFiles();
            if (files == null || files.length == 0) {
                fileOrDir.delete();
            } else {
                for (File file : files) {
                    deleteFiles(file);
                }
                fileOrDir.delete();
            }
        }
    }

    /**
     * mkdir creates only the last directory level, so filedir's parent must already exist. Unlike
     * copyFromAssert2Cache, an existing target is kept and the method returns true without
     * copying. The copy uses a 7 KB buffer and stops when read returns 0 or less.
     */
    public static boolean copyFileFromAssets(Context ctx, String name,
                                             String filedir, String filename) {
        String mSavePath = filedir + File.separator + filename;
        Log.d("Save Path", mSavePath);
        File file = new File(filedir);
        if (!file.exists()) {
            file.mkdir();
        }
        try {
            File sdfile = new File(mSavePath);
            if (sdfile.exists())
                return true;
            InputStream myInput;
            myInput = ctx.getResources().getAssets().open(name);
            OutputStream myOutput = new FileOutputStream(mSavePath);
            byte[] buffer = new byte[7 * 1024];
            int length = myInput.read(buffer);
            while (length > 0) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }

            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            Log.w(tag, e.toString());
            return false;
        }
        return true;
    }

    /**
     * 格式化json
     *
     * @param json json串
     * @return json字符串
     */
    public static String formatJson(String json) {
        if (json == null || "".equals(json))
            return "";
        StringBuilder result = new StringBuilder();

        int length = json.length();
        int number = 0;
        char key = 0;

        for (int i = 0; i < length; i++) {
            key = json.charAt(i);

            if (key == ',') {
                if (i == 0 || json.charAt(i - 1) != '\\') {
                    result.append(key).append('\n');
                    addIndentBlank(result, number);
                } else {
                    result.append(key);
                }
            } else if (key == '[' || key == '{') {
                result.append(key).append('\n');
                number++;
                addIndentBlank(result, number);
                continue;
            } else if (key == ']' || key == '}') {
                result.append('\n');
                number--;
                addIndentBlank(result, number);
                result.append(key);
                continue;
            } else {
                result.append(key);
            }
        }

        return result.toString();
    }

    private static void addIndentBlank(StringBuilder result, int indentCount) {
        for (int i = 0; i < indentCount; i++)
            result.append('\t');
    }

    /**
     * Requires both a mounted external storage state and a non-null app-specific external dir; a
     * null context gives false.
     */
    public static boolean checkSDState(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context != null && (context.getExternalFilesDir("") != null);
    }

    /**
     * file命名
     *
     * @param f        原文件
     * @param fNewName 新文件
     * @return true:命名成功，false:失败
     */
    public static boolean reName(File f, File fNewName) {
        String tag = "Utils";
        if (f == null || !f.exists()) {
            Log.e(tag, "rename fail, file not exists: " + f);
            return false;
        }
        if (fNewName == null) {
            Log.e(tag, "rename fail, new file is null");
            return false;
        }
        if (f.equals(fNewName)) {
            Log.e(tag, "rename fail, same file needn't rename: " + f);
            return false;
        }
        if (fNewName.exists()) {
            boolean deleteRet = fNewName.delete();
            if (!deleteRet) {
                Log.e(tag, "rename fail, new file exists and can't delete: " + fNewName);
                return false;
            }
        }
        return f.renameTo(fNewName);
    }

    /**
     * 设置状态栏透明
     *
     * @param window
     */
    public static void setStatusBarTransparent(Window window) {
        if (window == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4到5.0
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 将Activity隐藏状态栏、标题栏（全屏）
     *
     * @param window Activity里面调用的窗口，比如Activity.getWindow()
     */
    public static void setFullScreen(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int sysVersion = Build.VERSION.SDK_INT;
        if (sysVersion > Build.VERSION_CODES.HONEYCOMB) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // 19 就是4.4
                // 老版本android
                View v = window.getDecorView();
                v.setSystemUiVisibility(View.GONE);
            } else {
                //for new api versions.
                View decorView = window.getDecorView();
                int uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                //toggle fullscreen actions here
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * Multiplies by display density and adds 0.5 before the int cast, which rounds positive
     * values: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px. The cast truncates toward zero, so
     * -10 dp gives -27.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Divides by density with the same +0.5 rounding: 100 px at density 2.75 gives 36.36 + 0.5 =
     * 36.86, which truncates to 36 dp.
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 检查是否联网
     *
     * @param context
     * @return true:联，false:没联网
     */
    public static boolean checkNetConnect(Context context) {
        try {
            ConnectivityManager cmg = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cmg != null) {
                NetworkInfo networkInfo = cmg.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.w(tag, e.toString());
            return false;
        }
    }

    /**
     * unicode转utf-8
     * @param theString
     * @return
     */
    public static String unicode2Utf8(String theString) {
        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for (int x = 0; x < len; ) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    //读取4位unicode
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // Each hex digit shifts the value left by four bits and adds the
                                // digit: for "4e2d" the value goes 0x4, 0x4e, 0x4e2, then 0x4e2d.
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    if (aChar == 't') {
                        aChar = '\t';
                    } else if (aChar == 'r') {
                        aChar = '\r';
                    } else if (aChar == 'n') {
                        aChar = '\n';
                    } else if (aChar == 'f') {
                        aChar = '\f';
                    }
                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }

    /**
     * Looks for lib/<abi>/<libname> under pkgCodePath and copies it to
     * destlibdir/childname/libname; that directory must already exist, because copyFile does not
     * create it. On API 21 and above the ABIs are tried in SUPPORTED_ABIS order, and the first
     * file found ends the search even if its copy fails. Below API 21, CPU_ABI comes first, then
     * CPU_ABI2, then armeabi, and armeabi is tried only when CPU_ABI2 is non-null. Any unfound or
     * failed copy throws IOException, so the method never returns false.
     */
    public static boolean copySoLib(File pkgCodePath, final String libname,
                                    String destlibdir, String childname) throws IOException {
        try {
            Log.d(tag, "[copySo] 开始处理so文件");
            boolean install = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] abis = Build.SUPPORTED_ABIS;
                if (abis != null) {
                    for (String abi : abis) {
                        Log.d(tag, "[copySo] try supported abi:" + abi);
                        String path = "lib" + File.separator + abi + File.separator + libname;
                        File soFile = new File(pkgCodePath, path);
                        if (soFile.exists()) {
                            Log.i(tag, "[copySo] copy so: " + soFile.getAbsolutePath());
                            install = copyFile(soFile.getAbsolutePath(), destlibdir + File.separator + childname + File.separator + libname);
                            break;
                        }
                    }
                } else {
                    Log.e(tag, "[copySo] get abis == null");
                }
            } else {
                Log.d(tag, "[copySo] supported api:" + Build.CPU_ABI + " " + Build.CPU_ABI2);
                String path = "lib" + File.separator + Build.CPU_ABI + File.separator + libname;
                File soFile = new File(pkgCodePath, path);
                if (!soFile.exists() && Build.CPU_ABI2 != null) {
                    String path2 = "lib" + File.separator + Build.CPU_ABI2 + File.separator + libname;
                    soFile = new File(pkgCodePath, path2);
                    if (!soFile.exists()) {
                        String path3 = "lib" + File.separator + "armeabi" + File.separator + libname;
                        soFile = new File(pkgCodePath, path3);
                    }
                }
                if (soFile.exists()) {
                    Log.i(tag, "[copySo] copy so: " + soFile.getAbsolutePath());
                    install = copyFile(soFile.getAbsolutePath(), destlibdir + File.separator + childname + File.separator + libname);
                }
            }
            if (!install) {
                Log.e(tag, "[copySo] 安装 " + libname + " 失败 : NO_MATCHING_ABIS");
                throw new IOException("install " + libname + " fail : NO_MATCHING_ABIS");
            } else {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Overwrites dtFile. Any exception while opening or copying, including a missing source or
     * missing destination directory, returns false; an IOException from close in the finally block
     * still propagates. The copy stops when read returns 0 or less.
     */
    public static boolean copyFile(String srFile, String dtFile) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        byte[] bytes = new byte[4 * 1024];
        int c;
        try {
            in = new FileInputStream(srFile);
            out = new FileOutputStream(dtFile);
            while ((c = in.read(bytes)) > 0) {
                out.write(bytes, 0, c);
            }
        } catch (IOException e) {
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
        }
        return true;
    }


}
