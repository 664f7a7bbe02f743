package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** Part of the Play Core stand-in (see appupdate.AppUpdateManager): a task already done, whose listeners run on the main thread. */
public class Task<ResultT> {

    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    /** This task never fails. */
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
