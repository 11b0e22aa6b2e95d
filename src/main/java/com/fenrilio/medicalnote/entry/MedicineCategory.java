package com.fenrilio.medicalnote.entry;

/**
 * A medicine category; haschildren 1 means it has child categories to fetch.
 */
public class MedicineCategory {
    private int id;
    private String name;
    private int haschildren;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getHaschildren() {
        return haschildren;
    }
}
