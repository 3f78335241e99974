/*
 * Public static, non-final string settings: remote JSON and banner locations, a cache subdirectory
 * name with leading and trailing slashes, and file suffixes; other code may reassign them.
 */
package com.lt.box.comm.utils;

public class FileUrl {
    public static String BookCoverImageUrl = "";
    public static String BookDownloadUrl = "";
    public static String FileCacheDir = "/file_cache/";
    public static String PublisherListUrl = "http://books.example/json/";
    public static String GradeListUrl = "http://books.example/json/grade.json";
    public static String BannerDir = "http://books.example/banner/banner_content_1.jpg";
    public static String jsonSuffix = ".json";
    public static String bmpSuffix = ".bmp";
}
