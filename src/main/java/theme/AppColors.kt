/*
 * Other name for app.ui.theme.AppColors, the app's one palette.
 */
package theme

typealias AppColors = app.ui.theme.AppColors
