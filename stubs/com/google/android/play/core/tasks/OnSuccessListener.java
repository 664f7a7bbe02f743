package com.google.android.play.core.tasks;

/** Part of the Play Core stand-in (see appupdate.AppUpdateManager). */
public interface OnSuccessListener<ResultT> {

    void onSuccess(ResultT result);
}
