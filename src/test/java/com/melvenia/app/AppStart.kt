/*
 * Host of the start command: the real MainActivity under Robolectric, against the stubs, printing each
 * screen as it changes. The system property "acciones" acts as a user, steps split by ';':
 * "pulsa TEXT" (or "pulsa #N", the Nth control with no text), "escribe N=VALUE" (the Nth text field, from 0),
 * "espera SECONDS". Services that the app starts or stops are run and destroyed as Android would. The
 * system property "red" ("wifi" or "cable") puts the device on that network instead of mobile data.
 */
package com.melvenia.app

import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val transporte = mapOf("wifi" to NetworkCapabilities.TRANSPORT_WIFI, "cable" to NetworkCapabilities.TRANSPORT_ETHERNET)
        transporte[System.getProperty("red")]?.let { tipo ->
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(tipo)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pantalla = Pantalla(activity)
        var shown = ""
        val services = HashMap<String, ServiceController<out Service>>()
        val app = shadowOf(activity.application)
        fun show(seconds: Double) {
            repeat((seconds * 5).toInt().coerceAtLeast(1)) {
                app.nextStartedService?.let { intent ->
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(intent.component!!.className) as Class<out Service>
                    services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
                }
                app.nextStoppedService?.let { intent -> services.remove(intent.component!!.className)?.destroy() }
                val now = pantalla.texto()
                if (now != shown) { println("---- pantalla ----\n$now"); shown = now }
                pantalla.espera(200)
            }
        }
        show(8.0)
        for (step in System.getProperty("acciones", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val arg = step.substringAfter(' ')
            when (step.substringBefore(' ')) {
                "pulsa" -> pantalla.pulsa(arg)
                "escribe" -> pantalla.escribe(arg.substringBefore('=').toInt(), arg.substringAfter('='))
                "espera" -> show(arg.toDouble())
            }
            show(2.0)
        }
    }
}
