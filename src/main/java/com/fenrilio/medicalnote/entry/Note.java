/*
 * A note record read through getters, with only viewtype settable. Its pictures come in four
 * separate lists by kind, and the medicines in a fifth. Each list starts empty, so a note without
 * pictures or medicines yields empty lists.
 */
package com.fenrilio.medicalnote.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A note of the user's on one patient; timestamp in seconds. viewtype is the client's own: 0 a real
 * note, -1 the "no notes" placeholder row.
 */
public class Note {
    private int id;
    /**
     * Held as an int of seconds, the form DateUtils.isSameDay and isbeforeToday take directly;
     * multiply by 1000L before building a Date.
     */
    private int timestamp;
    private int isnotification;
    private int patientid;
    /**
     * Has no default, so it stays null unless the data carries it, while patientid defaults to 0.
     */
    private Patient patient;
    private String content;
    private List<Picture> diagnosepics = new ArrayList<>();
    private List<Picture> examinationpics = new ArrayList<>();
    private List<Picture> medicinepics = new ArrayList<>();
    private List<Picture> otherpics = new ArrayList<>();
    private List<Medicine> medicines = new ArrayList<>();
    private int viewtype;

    public int getId() {
        return id;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getIsnotification() {
        return isnotification;
    }

    public int getPatientid() {
        return patientid;
    }

    public Patient getPatient() {
        return patient;
    }

    public String getContent() {
        return content;
    }

    public List<Picture> getDiagnosepics() {
        return diagnosepics;
    }

    public List<Picture> getExaminationpics() {
        return examinationpics;
    }

    public List<Picture> getMedicinepics() {
        return medicinepics;
    }

    public List<Picture> getOtherpics() {
        return otherpics;
    }

    public List<Medicine> getMedicines() {
        return medicines;
    }

    public int getViewtype() {
        return viewtype;
    }

    public void setViewtype(int viewtype) {
        this.viewtype = viewtype;
    }
}
