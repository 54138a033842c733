package io.github.melneto.littlepainter.kiosk

import android.app.Activity
import android.app.ActivityManager

/**
 * Wraps Android's Lock Task Mode (Screen Pinning) behind a small, explicit API.
 */
class LockTaskManager(private val activity: Activity) {

    fun isPinned(): Boolean {
        val am = activity.getSystemService(ActivityManager::class.java) ?: return false
        // Both full lock task mode and user screen pinning count as pinned.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * Requests Lock Task Mode unless the task is already pinned.
     */
    fun requestPin() {
        // Skips the request when either lock mode is already active.
        if (!isPinned()) {
            activity.startLockTask()
        }
    }

    fun unpin() {
        if (isPinned()) {
            activity.stopLockTask()
        }
    }
}
