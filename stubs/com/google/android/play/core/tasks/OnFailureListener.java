package com.google.android.play.core.tasks;

/** Part of the Play Core stand-in (see appupdate.AppUpdateManager). */
public interface OnFailureListener {

    void onFailure(Exception e);
}
