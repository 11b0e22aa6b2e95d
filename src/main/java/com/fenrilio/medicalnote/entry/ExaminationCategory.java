package com.fenrilio.medicalnote.entry;

/**
 * A category of the lab-test manual.
 */
public class ExaminationCategory {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
