/*
 * A record read through getters; only viewtype can change after the object is built. The two list
 * fields start empty, so a Book built without them yields empty lists rather than null.
 */
package com.fenrilio.medicalnote.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A book of the library, as the book endpoints send it. viewtype is client-side only: -1 marks a "no books" placeholder row.
 */
public class Book {
    private int id;
    private String name;
    private String author;
    private String image;
    private String summary;
    private String publisher;
    private String publishtime;
    /**
     * Held as received; it is not counted from the collections list.
     */
    private int collectcount;
    private int bookcategoryid1;
    private List<BookCollection> collections = new ArrayList<>();
    private List<BookSubscription> subcriptions = new ArrayList<>();
    /**
     * Stays 0 until setViewtype is called, because no other code here writes it.
     */
    private int viewtype;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getImage() {
        return image;
    }

    public String getSummary() {
        return summary;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getPublishtime() {
        return publishtime;
    }

    public int getCollectcount() {
        return collectcount;
    }

    public int getBookcategoryid1() {
        return bookcategoryid1;
    }

    public List<BookCollection> getCollections() {
        return collections;
    }

    public List<BookSubscription> getSubcriptions() {
        return subcriptions;
    }

    public int getViewtype() {
        return viewtype;
    }

    public void setViewtype(int viewtype) {
        this.viewtype = viewtype;
    }
}
