package com.jalteno.db;

/**
 * Called by dbhelper.onUpgrade before the assets/sql/upgrade-N.sql scripts run. Every known schema
 * change is carried by those scripts, and no version is known to need work in code on top of them,
 * so there is nothing to do here.
 */
public class UpgradeProcessor {

    public static void process(int oldVersion, int newVersion) {
    }
}
