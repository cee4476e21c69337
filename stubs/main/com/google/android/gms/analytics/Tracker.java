package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics service's tracker, which no package registry serves. App keeps a
 * field of this type and never calls it, so the class is empty.
 */
public class Tracker {
}
