/*
 * Plain data holders for a grade-level catalogue: sections lists Grade entries, and each of them
 * holds Section entries whose BookInfo items give a book's name, path, icon, subtitle, publishers
 * and read count. Alongside these are a recommended publisher name list, a map of publisher
 * details keyed by string, demo-book URLs, and banner text and image fields.
 */
package com.lt.box.book.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class GradeList {



    public PublisherList recommend;

    public HashMap<String,PublisherInfo> publisher;//出版社介绍

    public ArrayList<Grade> sections;

    public DemoBook demoBook;

    public banner_image banner_image;


    public static class DemoBook
    {
        public String jsonUrl;

        public String url;

    }

    public static class banner_image {

        public String img;
        public String text;
        public String extratext;
        public String video_type;
        public String url;
        public String channel;
        /**
         * height is kept as text, not as a number.
         */
        public String height;
    }

    public static class PublisherList
    {
        public ArrayList<String> publisher;
    }

    public static class PublisherInfo
    {
        public String title;
        public String subtitle;

        public String icon;


    }

    public static class BookInfo
    {
        public String itemname;


        public String path;

        public String icon;

        public String subtitle;

        public ArrayList<String> publisher;

        public int readcount;
    }


    public static class Section
    {

        public String itemname;

        public ArrayList<BookInfo> item;
    }


    public static class Grade
    {

        public ArrayList<Section> section;

        public String sectionname;
    }

}
