/*
 * Gson model of grade.json in three nested levels: sections hold section lists, and those hold
 * items. The innermost item carries the name, path and publisher codes that the grade picker
 * passes on; GradePickerTest expects 一年级上册, the path 1a and the codes pep and fltrp. The getters
 * return the public lists unchanged, so a key missing from the JSON leaves its list null rather
 * than empty.
 */
package com.lt.box.book.bean;

import java.util.List;

/**
 * grade.json as the grade picker reads it: grades, each with its terms, each term with its books.
 */
public class GradeListNew {

    public List<SectionsBean> sections;

    public List<SectionsBean> getSections() {
        return sections;
    }

    public static class SectionsBean {

        public String sectionname;

        public List<SectionBean> section;

        public List<SectionBean> getSection() {
            return section;
        }

        public static class SectionBean {

            public String itemname;

            public List<ItemBean> item;

            public List<ItemBean> getItem() {
                return item;
            }

            public static class ItemBean {

                public String itemname;

                public String path;

                public List<String> publisher;

                public String getItemname() {
                    return itemname;
                }

                public String getPath() {
                    return path;
                }

                public List<String> getPublisher() {
                    return publisher;
                }
            }
        }
    }
}
