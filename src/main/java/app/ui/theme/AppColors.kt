/*
 * The app's dark palette. The top-level App* colors are the base tones; AppColors maps every role a
 * screen asks for (text, surfaces, brand, focus, states, card tints) onto them, so each screen reads
 * its colors from one place.
 */
package app.ui.theme

import androidx.compose.ui.graphics.Color

val AppBackground = Color(0xFF0B1220)
val AppSurface = Color(0xFF172235)
val AppPrimary = Color(0xFFE53935)
val AppAccent = Color(0xFF0277BD)
val AppBorder = Color(0xFF2B3A52)
val AppError = Color(0xFFFF5252)
val AppText = Color(0xFFF5F7FA)
val AppTextSecondary = Color(0xFFB0BCCF)
val AppTextMuted = Color(0xFF7D8BA1)

/** Colores por función; las pantallas los piden cada vez que se componen. */
object AppColors {
    // Forma de propiedad (pantallas de activación y de semilla).
    val background: Color = AppBackground
    val border: Color = AppBorder
    val title: Color = AppText
    val muted: Color = AppTextMuted
    val link: Color = Color(0xFF4FC3F7)
    val code: Color = Color(0xFFFFD54F)

    // Fondos y superficies.
    fun backgroundColor(): Color = AppBackground
    fun backdrop(): Color = AppBackground
    fun glowColor(): Color = AppBackground
    fun surface(): Color = AppSurface
    fun surfaceRaised(): Color = Color(0xFF22304A)
    fun buttonBackground(): Color = Color(0xFF22304A)
    fun badge(): Color = Color(0xFF0F1A2B)
    fun trackColor(): Color = AppBorder

    // Textos e iconos.
    fun textPrimary(): Color = AppText
    fun foreground(): Color = AppText
    fun titleColor(): Color = AppText
    fun buttonTextColor(): Color = AppText
    fun optionDefault(): Color = AppText
    fun textSecondary(): Color = AppTextSecondary
    fun subtitleColor(): Color = AppTextSecondary
    fun statusColor(): Color = AppTextSecondary
    fun iconTintColor(): Color = AppTextSecondary
    fun textDim(): Color = AppTextMuted
    fun hintText(): Color = AppTextMuted
    fun percentColor(): Color = AppTextMuted

    // Marca, acento y foco.
    fun brand(): Color = AppPrimary
    fun accent(): Color = AppAccent
    fun accentSoft(): Color = link
    fun focus(): Color = Color(0xFF4DD0E1)
    fun gradientStart(): Color = AppPrimary
    fun gradientEnd(): Color = AppAccent
    fun gradientEndColor(): Color = Color(0xFF01579B)

    // Estados.
    fun error(): Color = AppError
    fun warning(): Color = Color(0xFFFFB74D)
    fun success(): Color = Color(0xFF66BB6A)
    fun live(): Color = Color(0xFFFF1744)
    fun reminder(): Color = Color(0xFFFFCA28)

    // Tarjetas de la pantalla principal.
    fun sportsColor(): Color = Color(0xFF43A047)
    fun moviesColor(): Color = Color(0xFFFB8C00)
    fun seriesColor(): Color = Color(0xFFAB47BC)
}
