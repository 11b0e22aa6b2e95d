package com.fenrilio.medicalnote.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A book category. Top categories have parentid 0; child is filled on the client from the flat list.
 */
public class BookCategory {
    private int id;
    private String name;
    private int parentid;
    private List<BookCategory> child = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getParentid() {
        return parentid;
    }

    public List<BookCategory> getChild() {
        return child;
    }
}
