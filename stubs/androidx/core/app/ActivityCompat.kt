// Stand-in for androidx.core's ActivityCompat (not served here): hands permission calls to the platform.
package androidx.core.app

import android.app.Activity
import android.content.Context

object ActivityCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    /**
     * Calls the platform directly, with none of ActivityCompat's checks on the permission names.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
