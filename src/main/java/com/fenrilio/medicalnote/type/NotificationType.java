package com.fenrilio.medicalnote.type;

/**
 * Notification.type values; the Find tab's announcements are the official ones (type=0).
 */
public enum NotificationType {
    officialnotification(0), booknotification(1), topupnotification(2);

    private final int value;

    NotificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
