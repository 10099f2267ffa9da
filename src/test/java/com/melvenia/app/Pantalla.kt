/*
 * Reads and drives what the Compose screens of a running activity show, through their semantics:
 * the text of each node, clicks and typing, and the passing of time on the main looper. Every window
 * the app opens (the activity's, dialogs, popups) is read, in the order they were opened.
 */
package com.melvenia.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class Pantalla(private val activity: Activity) {

    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The root view of each window shown, from WindowManagerGlobal's list (hidden API, read by reflection). */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        return views.toList().ifEmpty { listOf(activity.window.decorView) }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(topFirst: Boolean = false): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Nothing draws here, so each root is measured and laid out before it is read.
        (if (topFirst) windows().reversed() else windows()).flatMap { roots(it) }.forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texto(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).filter { it.isNotBlank() }.joinToString(" ")

    private fun SemanticsNode.pulsable() = SemanticsActions.OnClick in config

    /** Controls that show no text (an icon alone, a switch), in screen order: "#N" names the Nth. */
    private fun sinTexto(all: List<SemanticsNode>) = all.filter { it.pulsable() && it.texto().isEmpty() }

    /**
     * One line per node that shows something; [boton] marks what can be clicked, [campo] what takes text,
     * [interruptor] what turns on and off, with its state; "#N" numbers the controls with no text.
     */
    fun texto(): String {
        val all = nodes()
        val mudos = sinTexto(all)
        return all.mapNotNull { n ->
            val t = n.texto()
            val estado = when (n.config.getOrNull(SemanticsProperties.ToggleableState)) {
                ToggleableState.On -> " encendido"
                ToggleableState.Off -> " apagado"
                else -> null
            }
            val marca = (if (n in mudos) " #${mudos.indexOf(n)}" else "") + (estado ?: "")
            when {
                SemanticsActions.SetText in n.config -> "[campo] $t"
                estado != null -> "[interruptor$marca] $t".trimEnd()
                n in mudos -> "[boton$marca]"
                t.isEmpty() -> null
                n.pulsable() -> "[boton] $t"
                else -> t
            }
        }.joinToString("\n")
    }

    fun muestra(t: String) = nodes().any { it.texto().contains(t) }

    /**
     * Clicks the first clickable node whose text holds [t], in the topmost window that has one (a dialog
     * before the screen under it), or with "#N" the Nth control with no text.
     */
    fun pulsa(t: String) {
        val n = if (t.startsWith("#")) sinTexto(nodes())[t.drop(1).toInt()]
        else nodes(topFirst = true).first { it.pulsable() && it.texto().contains(t) }
        activity.runOnUiThread { n.config[SemanticsActions.OnClick].action?.invoke() }
        espera(300)
    }

    /** Types [valor] into the [index]th text field (counting from 0). */
    fun escribe(index: Int, valor: String) {
        val n = nodes().filter { SemanticsActions.SetText in it.config }[index]
        activity.runOnUiThread { n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(valor)) }
        espera(200)
    }

    /** Lets [ms] of main-looper time pass, in real time too so that background work can answer. */
    fun espera(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            left -= 50
        }
    }

    /** Waits up to [ms] until the screen shows [t]. */
    fun esperaA(t: String, ms: Long = 15000): Boolean {
        var left = ms
        while (left > 0 && !muestra(t)) { espera(100); left -= 100 }
        return muestra(t)
    }
}
