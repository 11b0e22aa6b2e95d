package com.fenrilio.medicalnote.entry;

/**
 * A disease wiki entry; contenturl names its page under html/.
 */
public class DiseaseCategory {
    private int id;
    private String name;
    private String contenturl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContenturl() {
        return contenturl;
    }
}
