/*
 * Dialog cancel handler that cancels ActivityEditor's current editTask; the null check covers a
 * cancel before any render has started, and cancel(true) also interrupts the worker thread.
 */
package com.brirato.niceeyesfree;

import android.content.DialogInterface;

/**
 * Cancelling ActivityEditor's progress dialog cancels the running render.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final ActivityEditor activity;

    ProgressCancelListener(ActivityEditor activity) { this.activity = activity; }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.editTask != null)
            activity.editTask.cancel(true);
    }
}
