/*
 * Starts the app: installs CrashGuard, registers app info with PlaybackReporter, lets content draw
 * behind the system bars, then hands the whole UI to MainActivityContent.content.
 */
package com.melvenia.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat

import main.MainActivityContent
import app.p2p.CrashGuard
import app.p2p.PlaybackReporter

import com.melvenia.app.data.AppSettings

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashGuard.install(this)

        PlaybackReporter.setApp(
            "piloto-" + AppSettings.VERSION_NAME,
            8766
        )

        // Passing false lets content draw under the status and navigation bars, so the composables
        // must handle insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent(content = MainActivityContent.content)

    }

}
