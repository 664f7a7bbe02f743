package com.google.android.play.core.install.model;

/** Part of the Play Core stand-in (see appupdate.AppUpdateManager). */
public class AppUpdateType {

    public static final int IMMEDIATE = 1;
}
