package com.renvofen.jlcam.ui

import android.app.Activity

/**
 * The activities that are open now, oldest first.
 */
object BaseAppManager {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        if (!activities.contains(activity)) {
            activities.add(activity)
        }
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }
}
