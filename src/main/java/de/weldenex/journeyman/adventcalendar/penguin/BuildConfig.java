package de.weldenex.journeyman.adventcalendar.penguin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
