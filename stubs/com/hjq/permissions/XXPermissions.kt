/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no reachable registry serves:
 * only the members MainActivity calls. request reports what the system has granted.
 */
package com.hjq.permissions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

class XXPermissions private constructor(private val activity: Activity) {
    private val wanted = mutableListOf<String>()

    fun permission(vararg permissions: String) = apply { wanted += permissions }

    /** Calls [callback] with the wanted permissions that are granted, and whether all are. */
    fun request(callback: (permissions: List<String>, allGranted: Boolean) -> Unit) {
        val granted = wanted.filter { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        callback(granted, granted.size == wanted.size)
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = XXPermissions(activity)

        /** Opens this app's details page in the system settings. */
        @JvmStatic
        fun startPermissionActivity(activity: Activity, permissions: List<String>) {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        }
    }
}
