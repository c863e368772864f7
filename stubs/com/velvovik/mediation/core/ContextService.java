/*
 * Stand-in for the CAS mediation SDK's context service (CAS is not served): the activity the host
 * currently has in front, if any.
 */
package com.velvovik.mediation.core;

import android.app.Activity;
import java.lang.ref.WeakReference;

public class ContextService {
    private final WeakReference<Activity> activity;

    public ContextService(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivityOrNull() {
        return activity.get();
    }
}
