package com.fenrilio.medicalnote.entry;

/**
 * A patient of the user's. sex 0 is female, any other value male. firstLetter and viewtype are the
 * client's own (list letter headers; 0 a row, -1 a placeholder).
 */
public class Patient {
    private int id;
    private String patientname;
    private String patientnamespell;
    private int sex;
    private int age;
    private String avatar;
    private String identification;
    private String phone;
    private String address;
    private String firstLetter;
    private int viewtype;

    public int getId() {
        return id;
    }

    public String getPatientname() {
        return patientname;
    }

    public String getPatientnamespell() {
        return patientnamespell;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIdentification() {
        return identification;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public int getViewtype() {
        return viewtype;
    }

    public void setViewtype(int viewtype) {
        this.viewtype = viewtype;
    }
}
