/*
 * focoInicial and resaltarFoco under the app.modifiers name; both are the ones in app.ui.modifiers.
 */
package app.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import app.ui.modifiers.focoInicial as focoInicialComun
import app.ui.modifiers.resaltarFoco as resaltarFocoComun

fun Modifier.focoInicial(): Modifier = focoInicialComun()

fun Modifier.resaltarFoco(color: Color, forma: Shape, ancho: Dp): Modifier = resaltarFocoComun(color, forma, ancho)
