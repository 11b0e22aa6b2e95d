package com.fenrilio.medicalnote.type;

/**
 * A medicine's dispensing class, as sent in Medicine.otc_type: none, prescription only, OTC class 1
 * or OTC class 2.
 */
public enum OtcType {
    empty(0), rx(1), otc1(2), otc2(3);

    private final int value;

    OtcType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
