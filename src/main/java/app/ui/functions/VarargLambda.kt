/*
 * Declares a function type whose single invoke takes all arguments as one array.
 */
package app.ui.functions

import kotlin.jvm.internal.FunctionBase

/**
 * Función de aridad variable: recibe todos sus argumentos como un arreglo.
 */
interface VarargLambda : Function<Any?>, FunctionBase<Any?> {
    operator fun invoke(vararg args: Any?): Any?
}
