/*
 * Stand-in for XXPermissions (com.hjq.permissions), which no reachable registry serves:
 * only the members MainActivity calls.
 */
package com.hjq.permissions

object Permission {
    const val CAMERA = "android.permission.CAMERA"
    const val MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"
}
