/*
 * Host of the start command: the real MainActivity under Robolectric, against the stubs, printing each
 * screen as it changes. The system property "acciones" acts as a user, steps split by ';':
 * "pulsa TEXT", "escribe N=VALUE" (the Nth text field, from 0), "espera SECONDS".
 */
package com.melvenia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pantalla = Pantalla(activity)
        var shown = ""
        fun show(seconds: Double) {
            repeat((seconds * 5).toInt().coerceAtLeast(1)) {
                pantalla.espera(200)
                val now = pantalla.texto()
                if (now != shown) { println("---- pantalla ----\n$now"); shown = now }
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
