/*
 * Exposes a throwable's direct cause, or null, as a function value.
 */
package com.melvenia.app.ui.channels

internal val extractCause: (Throwable) -> Throwable? = Throwable::cause
