/*
 * Focus modifiers for driving the screens with a TV remote or a gamepad: modoMando tells whether the
 * user is moving with keys, focoCuando / focoInicial ask for focus, and resaltarFoco draws a border
 * (optionally with a small zoom) while the element, or one of its children, holds focus.
 */
package app.ui.modifiers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.theme.AppColors

/** true mientras se maneja con teclas (mando, gamepad, teclado) y no con el dedo. */
@Composable
fun modoMando(): Boolean = LocalInputModeManager.current.inputMode == InputMode.Keyboard

/**
 * Pide el foco para el siguiente elemento enfocable de la cadena cada vez que [condicion] pasa a
 * true (también al componerse con true).
 */
fun Modifier.focoCuando(condicion: Boolean): Modifier = composed {
    val requester = remember { FocusRequester() }
    LaunchedEffect(condicion) {
        if (condicion) runCatching { requester.requestFocus() }
    }
    Modifier.focusRequester(requester)
}

/** El elemento toma el foco al entrar en pantalla. */
fun Modifier.focoInicial(): Modifier = focoCuando(true)

/**
 * Borde de [ancho] en [color] con la [forma] dada mientras el elemento tiene el foco; con
 * [incluirHijos] también cuando lo tiene uno de sus hijos, y con [escalar] se agranda un poco.
 * Va antes del clickable/focusable al que se refiere.
 */
fun Modifier.resaltarFoco(
    color: Color = AppColors.focus(),
    forma: Shape = RoundedCornerShape(8.dp),
    ancho: Dp = 2.dp,
    escalar: Boolean = false,
    incluirHijos: Boolean = false,
): Modifier = composed {
    var conFoco by remember { mutableStateOf(false) }
    val escala by animateFloatAsState(if (escalar && conFoco) 1.04f else 1f, label = "escalaFoco")
    Modifier
        .onFocusChanged { conFoco = if (incluirHijos) it.hasFocus else it.isFocused }
        .graphicsLayer { scaleX = escala; scaleY = escala }
        .then(if (conFoco) Modifier.border(ancho, color, forma) else Modifier)
}

/** La misma marca de foco, con la forma pasada por nombre como `shape`. */
fun Modifier.resaltarFoco(shape: Shape): Modifier = resaltarFoco(forma = shape)
