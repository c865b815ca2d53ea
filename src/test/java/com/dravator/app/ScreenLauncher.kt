/*
 * A single Robolectric test resolves the package's launch intent and builds the activity that
 * intent names. It then writes that activity's decor view, drawn through frame(), as a
 * full-quality PNG.
 */
package com.dravator.app

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Starts the app as Android's launcher would and writes its screen to target/screen.png (see README).
@RunWith(RobolectricTestRunner::class)
class ScreenLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        File("target/screen.png").outputStream().use {
            activity.window.decorView.frame().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
