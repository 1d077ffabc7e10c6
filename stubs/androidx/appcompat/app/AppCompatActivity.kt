// Stand-in for androidx.appcompat's AppCompatActivity (not served here): a platform Activity
// whose support action bar is the platform action bar.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity

open class AppCompatActivity : Activity() {
    /**
     * The platform ActionBar, unlike AppCompat's own ActionBar type.
     */
    val supportActionBar: ActionBar?
        get() = actionBar
}
