/*
 * Holds one attr/value pair as two strings. Both setters return this, so a setting can be built in
 * one chained expression.
 */
package com.renvivex.module.user.entity;

/**
 * One server-side user setting, e.g. attr "gesturepassword".
 */
public class Setting {
    private String attr;
    private String value;

    public String getAttr() {
        return attr;
    }

    public Setting setAttr(String attr) {
        this.attr = attr;
        return this;
    }

    public String getValue() {
        return value;
    }

    public Setting setValue(String value) {
        this.value = value;
        return this;
    }
}
