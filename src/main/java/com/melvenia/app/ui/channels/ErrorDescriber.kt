package com.melvenia.app.ui.channels

/** "clase: mensaje" de una excepción. */
internal fun describe(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message.orEmpty()}"
