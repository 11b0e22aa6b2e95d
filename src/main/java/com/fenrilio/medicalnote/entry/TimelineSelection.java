/*
 * A mutable filter whose setters let the timeline narrow notes by time range and by patient. It
 * starts as "all patients", with both ends of the range at 0.
 */
package com.fenrilio.medicalnote.entry;

/**
 * The timeline's filter: a range in seconds and a patient (-1 and "全部" for all).
 */
public class TimelineSelection {
    /**
     * Defaults to 0, and the setters accept any pair of values with no order imposed between start
     * and end.
     */
    private int starttime;
    private int endtime;
    /**
     * The value -1 and the name 全部 go together. Set both when changing the patient, since each
     * setter touches one field only.
     */
    private int patientid = -1;
    private String patientname = "全部";

    public int getStarttime() {
        return starttime;
    }

    public void setStarttime(int starttime) {
        this.starttime = starttime;
    }

    public int getEndtime() {
        return endtime;
    }

    public void setEndtime(int endtime) {
        this.endtime = endtime;
    }

    public int getPatientid() {
        return patientid;
    }

    public void setPatientid(int patientid) {
        this.patientid = patientid;
    }

    public String getPatientname() {
        return patientname;
    }

    public void setPatientname(String patientname) {
        this.patientname = patientname;
    }
}
