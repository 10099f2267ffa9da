/*
 * Builds the login screen: a cropped background image under a darkening gradient, a left pane with
 * the logo, activation-code entry and saved accounts, and a right pane with a manual
 * username/password form. It reads the `state` and `savedUsers` flows from `LoginViewModel` and
 * sends edits and login actions back to it, passing `onLoginSuccess` along. Keyboard and
 * directional-key focus moves through shared `FocusRequester`s in the order username, password,
 * visibility toggle, button. `SavedUserRow` draws each stored account, and `fieldColors` gives
 * both text fields the same colors.
 */
package app.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.R
import app.ui.focus.campoNavegable
import app.ui.focus.saltoConMargen
import app.ui.modifiers.focoInicial
import app.ui.modifiers.resaltarFoco
import app.ui.theme.AppAccent
import app.ui.theme.AppBackground
import app.ui.theme.AppBorder
import app.ui.theme.AppError
import app.ui.theme.AppPrimary
import app.ui.theme.AppSurface
import app.ui.theme.AppText
import app.ui.theme.AppTextMuted
import app.ui.theme.AppTextSecondary

import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.SavedUser
import com.melvenia.app.ui.login.LoginViewModel

/**
 * Stateless toward its caller apart from two callbacks: `onLoginSuccess` goes unchanged into every
 * view-model login call, and `onSemilla` goes only to `CodigoActivacion`. The default
 * `viewModel()` ties the view model to the current ViewModelStoreOwner, so form state lives
 * outside this composable.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onSemilla: () -> Unit,
    vm: LoginViewModel = viewModel()
) {
    // Both flows are collected only while the lifecycle is at least STARTED. Any change to
    // username, password, error or isLoading recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    val savedUsers by vm.savedUsers.collectAsStateWithLifecycle()

    // These flags are local UI state, not view-model state, so they reset when the screen leaves
    // composition. `toggleFocused` disables the password field's `campoNavegable` while the eye
    // button holds focus, and `buttonFocused` drives the button's container color.
    var showPasswordManual by remember { mutableStateOf(false) }
    var toggleFocused by remember { mutableStateOf(false) }
    var buttonFocused by remember { mutableStateOf(false) }

    // Each requester must be attached through a `focusRequester` modifier before `requestFocus`
    // works. Calling it too early throws, which is why every call below is wrapped in
    // `runCatching`.
    val passwordReq = remember { FocusRequester() }
    val toggleReq = remember { FocusRequester() }
    val buttonReq = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Remembered without keys, so one lambda instance survives recompositions. The trailing `Unit`
    // makes the lambda's type `() -> Unit` instead of returning the `Result` from `runCatching`.
    val focusPassword = remember { { runCatching { passwordReq.requestFocus() }; Unit } }
    // The wrapped jump is used both for the username field's down navigation and for its IME Next
    // action.
    val irAPassword = saltoConMargen(focusPassword)
    // Keyed on the keyboard controller so the lambda is rebuilt if the controller changes. It
    // hides the software keyboard before moving focus to the button.
    val focusButton = remember(keyboard) {
        {
            keyboard?.hide()
            runCatching { buttonReq.requestFocus() }
            Unit
        }
    }
    val irABoton = saltoConMargen(focusButton)

    // Children draw in declaration order: the image first, then the gradient overlay on top of it,
    // then the interactive content above both.
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.login_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The overlay runs from 65% to 92% opacity of the background color, so the image is darker
        // toward the bottom.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            AppBackground.copy(alpha = 0.65f),
                            AppBackground.copy(alpha = 0.92f)
                        )
                    )
                )
        )

        // Centrado completo en pantalla (centrado horizontal + vertical).
        Row(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .padding(horizontal = 64.dp, vertical = 40.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // ── IZQ: logo + código de activación + guardados ──
            BoxWithConstraints(
                modifier = Modifier
                    .weight(0.42f)
                    .fillMaxHeight()
                    .padding(end = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                // For example, if the left pane's maximum height is 400dp, this is true and the
                // logo drops from 120dp to 64dp. At 460dp or more, the full size is kept.
                val ultraCompacto = maxHeight < 460.dp
                // The vertical scroll keeps the logo, activation block and saved list reachable
                // when their total height exceeds the pane, which is likely on short screens even
                // with the compact logo.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.logo),
                        contentDescription = "Logo",
                        modifier = Modifier.size(if (ultraCompacto) 64.dp else 120.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "MASTV P2P",
                        color = AppPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp
                    )
                    Spacer(Modifier.height(2.dp))
                    // Shows the build's version name with a "v" prefix.
                    Text(
                        "v${AppSettings.VERSION_NAME}",
                        color = AppTextMuted,
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("Ingresa con tu cuenta", color = AppTextSecondary, fontSize = 13.sp)

                    Spacer(Modifier.height(16.dp))
                    // The activation callback forwards the two strings it receives straight to
                    // `entrarConCodigo`, together with the same success callback the manual login
                    // uses.
                    CodigoActivacion(
                        onActivada = onSemilla,
                        onCliente = { usuario, clave -> vm.entrarConCodigo(usuario, clave, onLoginSuccess) }
                    )

                    // With no saved users, nothing is drawn below the activation block: no divider
                    // and no header.
                    if (savedUsers.isNotEmpty()) {
                        Spacer(Modifier.height(28.dp))
                        HorizontalDivider(color = AppBorder)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Accesos guardados",
                            color = AppTextMuted,
                            fontSize = 11.sp,
                            letterSpacing = 1.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Each row's lambdas capture their own `user`, so play and delete act
                            // on that entry only.
                            savedUsers.forEach { user ->
                                SavedUserRow(
                                    user = user,
                                    onLogin = { vm.loginWithSaved(user, onLoginSuccess) },
                                    onDelete = { vm.deleteSavedUser(user) }
                                )
                            }
                        }
                    }
                }
            }

            // Separador vertical
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight(0.75f)
                    .background(AppBorder)
            )

            // ── DER: usuario / clave manual (secundario) ──
            Column(
                modifier = Modifier
                    .weight(0.58f)
                    .padding(start = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // The field shows `state.username` and reports edits to the view model, so the
                // text on screen always follows view-model state. Down navigation and IME Next
                // both go to the password field.
                OutlinedTextField(
                    value = state.username,
                    onValueChange = vm::onUsernameChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .campoNavegable(onGoDown = irAPassword)
                        .focoInicial(),
                    label = { Text("Usuario") },
                    placeholder = { Text("Tu usuario") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { irAPassword() }),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = fieldColors()
                )

                Spacer(Modifier.height(14.dp))

                // `derecha` points right-navigation at the visibility toggle, and down or IME Done
                // goes to the button. `habilitado` turns off while the toggle is focused, so the
                // field's navigation does not act at the same time as the toggle's own key
                // handler.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = vm::onPasswordChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .campoNavegable(
                            derecha = toggleReq,
                            onGoDown = irABoton,
                            habilitado = !toggleFocused
                        )
                        .focusRequester(passwordReq),
                    label = { Text("Contraseña") },
                    placeholder = { Text("Tu contraseña") },
                    visualTransformation = if (showPasswordManual) VisualTransformation.None
                                            else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { irABoton() }),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = fieldColors(),
                    trailingIcon = {
                        IconButton(
                            onClick = { showPasswordManual = !showPasswordManual },
                            modifier = Modifier
                                .onFocusChanged { toggleFocused = it.isFocused }
                                .resaltarFoco(AppAccent, CircleShape)
                                // Izquierda/arriba vuelven al campo; abajo salta al botón.
                                .onPreviewKeyEvent { ev ->
                                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    // Only KeyDown is handled, so the matching KeyUp does not
                                    // trigger a second move. Returning true consumes the event, so
                                    // default focus search does not also move focus. Any other key
                                    // returns false and keeps its normal behavior, such as
                                    // activating the button.
                                    when (ev.key) {
                                        Key.DirectionLeft, Key.DirectionUp -> {
                                            runCatching { passwordReq.requestFocus() }
                                            true
                                        }
                                        Key.DirectionDown -> {
                                            runCatching { buttonReq.requestFocus() }
                                            true
                                        }
                                        else -> false
                                    }
                                }
                                .focusRequester(toggleReq)
                        ) {
                            // The icon, its spoken description and its tint all switch with
                            // `showPasswordManual`. The tint uses the accent color while the
                            // password is shown in plain text.
                            Icon(
                                imageVector = if (showPasswordManual)
                                    Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (showPasswordManual) "Ocultar contraseña" else "Ver contraseña",
                                tint = if (showPasswordManual) AppAccent else AppTextSecondary
                            )
                        }
                    }
                )

                Spacer(Modifier.height(20.dp))

                // The `?: ""` fallback keeps the text non-null while the exit animation is still
                // drawing after `error` has become null.
                AnimatedVisibility(visible = state.error != null) {
                    Text(
                        state.error ?: "",
                        color = AppError,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )
                }

                // While `state.isLoading` is true the button is disabled, so further presses do
                // not call `login` again during a request. A focused button uses the accent color,
                // and a disabled one uses the primary color at half opacity.
                Button(
                    onClick = { vm.login(onLoginSuccess) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .onFocusChanged { buttonFocused = it.isFocused }
                        .resaltarFoco(AppAccent, RoundedCornerShape(10.dp))
                        .focusRequester(buttonReq),
                    enabled = !state.isLoading,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (buttonFocused) AppAccent else AppPrimary,
                        disabledContainerColor = AppPrimary.copy(alpha = 0.5f)
                    )
                ) {
                    // The spinner replaces the label for as long as loading lasts, so the button
                    // keeps its 52dp height either way.
                    if (state.isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = AppText,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            "ENTRAR",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 3.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one saved account as a rounded row: an icon, the username, a short host line, and play and
 * delete buttons wired to the given callbacks.
 */
@Composable
private fun SavedUserRow(
    user: SavedUser,
    onLogin: () -> Unit,
    onDelete: () -> Unit
) {
    // `clip` comes before `background`, so the translucent fill is drawn with the rounded corners.
    // The padding is applied last and so sits inside the focus highlight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(AppSurface.copy(alpha = 0.85f))
            .resaltarFoco(AppAccent, RoundedCornerShape(8.dp), incluirHijos = true)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Person,
            null,
            modifier = Modifier.size(16.dp),
            tint = AppAccent
        )
        Spacer(Modifier.width(8.dp))
        // `weight(1f)` gives the text column all the width left after the icon and the two
        // buttons, so a long username is cut with an ellipsis instead of pushing the buttons off
        // the row.
        Column(Modifier.weight(1f)) {
            Text(
                user.username,
                color = AppText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                user.url
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/"),
                color = AppTextMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
        // Both buttons are fixed at 32dp so the row stays compact. Play calls `onLogin` and the
        // trash icon calls `onDelete`, with no confirmation step.
        IconButton(onClick = onLogin, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.PlayArrow, null, tint = AppAccent)
        }
        IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Delete, null, tint = AppAccent)
        }
    }
}

@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppText,
    unfocusedTextColor = AppText,
    focusedContainerColor = AppSurface,
    unfocusedContainerColor = AppSurface.copy(alpha = 0.8f),
    cursorColor = AppPrimary,
    focusedBorderColor = AppPrimary,
    unfocusedBorderColor = AppBorder,
    focusedLabelColor = AppPrimary,
    unfocusedLabelColor = AppTextSecondary
)
