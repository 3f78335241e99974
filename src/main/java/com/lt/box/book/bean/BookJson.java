/*
 * Gson model of a book's book.json: the pages, each with its image address and the sentence areas
 * (tracks) placed on it, plus a catalogue of items that point into those pages. The fields are
 * public and named after the JSON keys, so renaming one stops it from being filled.
 * isResourcePrepared and pageIndex are not read from the JSON by name alone; they hold state that
 * the app keeps on the parsed objects.
 */
package com.lt.box.book.bean;

import java.util.ArrayList;

/**
 * A book's book.json, read by Gson: the pages with their sentence areas, and the catalogue.
 */
public class BookJson {

    public ArrayList<BookPage> bookpage;

    public BookAudio bookaudio;

    public static class BookPage {

        public String page_name;

        public String page_url;

        public ArrayList<TrackInfo> track_info;

        /**
         * Set by the reader once every audio file of the page is on disk.
         */
        public boolean isResourcePrepared;
    }

    public static class BookAudio {

        public ArrayList<BookItem> bookitem;
    }

    public static class BookItem {

        public String title;

        public String unit;

        public int page;

        public int[] pageindex;

        public boolean isHeader;
    }

    /**
     * One sentence area: its rectangle as fractions of the page, its audio segment in seconds,
     * its text and translation. Tracks sort by track_id, which runs from 0 through the book.
     */
    public static class TrackInfo implements Comparable<TrackInfo> {

        public int track_id;

        public float track_left;

        public float track_top;

        public float track_right;

        public float track_bottom;

        public float track_austart;

        public float track_auend;

        public String track_txt;

        public String track_genre;

        public String mp3name;

        public String mp3url;

        public String extend_type;

        public int pageIndex;

        @Override
        public int compareTo(TrackInfo o) {
            // Orders tracks by track_id alone, and two tracks with equal ids compare as 0.
            // Integer.compare avoids the overflow that subtracting one id from the other could
            // give.
            return Integer.compare(track_id, o.track_id);
        }
    }
}
