/*
 * Plain data holders for a book catalogue: BookList has a list of Sections, each naming a group
 * and holding Items, plus a Recommend block of publisher and reference strings, while Grade groups
 * Sections under a section name. Item is the only Parcelable type here, so it alone can travel
 * through an Android Parcel, and its Parcel constructor and writeToParcel must keep the same field
 * order. Item identity, for equals and hashCode, is its bookid alone, so collections treat two
 * Items with the same bookid as one.
 */
package com.lt.box.book.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BookList {


    public List<Sections> sections;

    public Recommend recommend;

    public static class Recommend
    {

        public ArrayList<String> publisher;

        public ArrayList<String> references;


    }


    public static class Sections
    {

        public String itemname;

        public ArrayList<Item> item;
    }


    public static class Grade
    {

        public ArrayList<Sections> section;

        public String sectionname;
    }

    public static class Item implements Parcelable {


        public String vdir;

        public int readcount;

        public String path;

        public String itemname;

        public String subtitle;

        public String grade;
        public String icon;

        public String bookid;
        public String downloadurl;
        public String backup;

        public String catalogueurl;

        public String modifytime;

        public String bookname;

        public boolean clickread;

        public boolean updateflag;


        public boolean hiq;

        public boolean evaluation;


        /**
         * showGrade is neither written to nor read from the Parcel, so an Item rebuilt from a
         * Parcel has it false.
         */
        public boolean showGrade;


        public int tape_click;

        public String app_limit_version;


        public boolean charge;
        public boolean islogin_experience;
        public boolean islogin_download;
        public String publish_bookid;


        /**
         * These two start as empty strings on a new Item, but after a Parcel round trip they hold
         * whatever was written, null included.
         */
        public String sdk_id = "";
        public String clicktype = "";

        /**
         * Joins bookname and clickread with "---", for example "Math---true"; a null bookname
         * shows as "null".
         */
        @Override
        public String toString()
        {
            return bookname + "---" + clickread;
        }

        /**
         * A freshly built Item gets tape_click of -1 instead of Java's default 0.
         */
        public Item() {
            tape_click = -1;
        }

        /**
         * Reads each field in exactly the order and type that writeToParcel writes it; adding,
         * removing or reordering a field on one side only shifts every later read and corrupts the
         * rebuilt Item. Booleans come back from single bytes, and any nonzero byte means true.
         */
        protected Item(Parcel in) {
            vdir = in.readString();
            readcount = in.readInt();
            path = in.readString();
            itemname = in.readString();
            subtitle = in.readString();
            grade = in.readString();
            icon = in.readString();
            bookid = in.readString();
            downloadurl = in.readString();
            backup = in.readString();
            catalogueurl = in.readString();
            modifytime = in.readString();
            bookname = in.readString();
            clickread = in.readByte() != 0;
            updateflag = in.readByte() != 0;
            hiq = in.readByte() != 0;
            evaluation = in.readByte() != 0;
            tape_click = in.readInt();
            app_limit_version = in.readString();

            charge = in.readByte() != 0;
            islogin_experience = in.readByte() != 0;
            islogin_download = in.readByte() != 0;
            publish_bookid = in.readString();

            sdk_id = in.readString();
            clicktype = in.readString();
        }

        /**
         * Each boolean goes out as one byte, 1 for true and 0 for false, matching the readByte
         * checks in the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(vdir);
            dest.writeInt(readcount);
            dest.writeString(path);
            dest.writeString(itemname);
            dest.writeString(subtitle);
            dest.writeString(grade);
            dest.writeString(icon);
            dest.writeString(bookid);
            dest.writeString(downloadurl);
            dest.writeString(backup);
            dest.writeString(catalogueurl);
            dest.writeString(modifytime);
            dest.writeString(bookname);
            dest.writeByte((byte) (clickread ? 1 : 0));
            dest.writeByte((byte) (updateflag ? 1 : 0));
            dest.writeByte((byte) (hiq ? 1 : 0));
            dest.writeByte((byte) (evaluation ? 1 : 0));
            dest.writeInt(tape_click);
            dest.writeString(app_limit_version);
            dest.writeByte((byte) (charge ? 1 : 0));
            dest.writeByte((byte) (islogin_experience ? 1 : 0));
            dest.writeByte((byte) (islogin_download ? 1 : 0));
            dest.writeString(publish_bookid);
            dest.writeString(sdk_id);
            dest.writeString(clicktype);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android uses this to rebuild Items from a Parcel and to allocate typed Item arrays.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        /**
         * Two items are equal when their bookid strings are equal, regardless of other fields.
         * bookid on this item must be non-null, or equals and hashCode throw.
         */
        @Override
        public boolean equals(Object o) {
            return o != null &&
                    o instanceof Item &&
                    bookid.equals(((Item) o).bookid);
        }

        /**
         * Uses the same bookid as equals, so equal Items hash alike and lookups in a HashSet or
         * HashMap keyed by Item work.
         */
        @Override
        public int hashCode() {
            return bookid.hashCode();
        }
    }

}
