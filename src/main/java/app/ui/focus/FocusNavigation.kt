/*
 * Remote-control navigation out of text fields: campoNavegable sends D-pad down to a jump and
 * D-pad right to another element, and saltoConMargen wraps such a jump so it runs a moment later,
 * once, however many triggers (key and IME action) fire for one press.
 */
package app.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Margen antes de saltar, para que termine de procesarse la tecla o la acción del teclado. */
private const val MARGEN_SALTO_MS = 120L

/**
 * En un campo de texto: abajo ejecuta [onGoDown] y derecha pasa el foco a [derecha] (si hay).
 * Con [habilitado] en false deja las teclas al comportamiento normal.
 */
fun Modifier.campoNavegable(
    derecha: FocusRequester? = null,
    onGoDown: () -> Unit = {},
    habilitado: Boolean = true,
): Modifier = onPreviewKeyEvent { ev ->
    if (!habilitado || ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when {
        ev.key == Key.DirectionDown -> { onGoDown(); true }
        ev.key == Key.DirectionRight && derecha != null -> { runCatching { derecha.requestFocus() }; true }
        else -> false
    }
}

/** Envuelve [salto]: corre tras un breve margen y las llamadas que llegan mientras espera no cuentan. */
@Composable
fun saltoConMargen(salto: () -> Unit): () -> Unit {
    val scope = rememberCoroutineScope()
    val actual by rememberUpdatedState(salto)
    return remember {
        var pendiente = false
        {
            if (!pendiente) {
                pendiente = true
                scope.launch {
                    try { delay(MARGEN_SALTO_MS); actual() } finally { pendiente = false }
                }
            }
        }
    }
}
