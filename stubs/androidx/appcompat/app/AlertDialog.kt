// Stand-in for androidx.appcompat's AlertDialog (not served here): its Builder is the platform builder.
package androidx.appcompat.app

import android.content.Context

class AlertDialog {
    /**
     * Creates a platform android.app.AlertDialog, unlike AppCompat's own AlertDialog.
     */
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
