package com.renvivex.pushservice;

/**
 * A notification the app schedules itself. No caller builds one yet.
 */
public class LocalNotification {
}
