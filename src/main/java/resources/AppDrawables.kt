/*
 * Other name for app.ui.theme.AppDrawables, the app's one list of drawables.
 */
package resources

typealias AppDrawables = app.ui.theme.AppDrawables
