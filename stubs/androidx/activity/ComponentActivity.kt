// Stand-in for androidx.activity's ComponentActivity, which no registry here serves: a plain
// android.app.Activity, all that this app asks of it.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
