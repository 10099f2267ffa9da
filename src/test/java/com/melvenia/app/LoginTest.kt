/*
 * Start, login, saved users, device activation and parental control in settings, driven through the
 * real MainActivity (and the LoginViewModel for removing a saved user) against the stand-ins in stubs/.
 */
package com.melvenia.app

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.SavedUser
import com.melvenia.app.data.preferences.PreferencesManager
import com.melvenia.app.ui.login.LoginViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * These are getters, so each use fetches the current application and builds a new
     * PreferencesManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferencesManager(app)
    /**
     * Every activity started is recorded here, so the teardown can stop and destroy each one.
     */
    private val started = ArrayList<ActivityController<MainActivity>>()
    /**
     * The STUB_DATA environment variable picks the data folder. Without it, the path is relative
     * to the working directory.
     */
    private val activations = File(System.getenv("STUB_DATA") ?: "stubs/data", "activations.json")

    /** Pantalla with the steps these tests repeat. */
    private class Screen(val activity: MainActivity) {
        val p = Pantalla(activity)
        fun sees(t: String, ms: Long = 15000): Boolean = p.esperaA(t, ms)
        fun text() = p.texto()
        // The user goes into the first text field and the password into the second, then ENTRAR is
        // clicked.
        fun login(user: String, password: String) { p.escribe(0, user); p.escribe(1, password); p.pulsa("ENTRAR") }
    }

    @Before
    fun reset() = runBlocking {
        AppRepository.clearSession()
        prefs.clearLastSession()
        prefs.savedUsersFlow.first().forEach { prefs.deleteUser(it) }
        prefs.setModoSemilla("")
        prefs.setSemillaPorAparato(false)
    }

    @After
    fun stop() {
        // runCatching keeps a controller that fails to tear down from stopping the rest.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        // Let pending frames run, or the next test's Compose frame clock waits forever.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        // The activation entries for this device are removed, so a later test cannot pick up an
        // old code for it.
        val aparato = runBlocking { prefs.aparato().first }
        editCodes { it.getString("aparato") != aparato }
    }

    /** Starts MainActivity; [firstScreen] gets the text shown by the first main-looper task after attach. */
    private fun start(firstScreen: (String) -> Unit = {}): Screen {
        // The listener goes on before visible(), which attaches the window. Added later, it would
        // miss the attach.
        val c = Robolectric.buildActivity(MainActivity::class.java).create().also { started += it }
        c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    Handler(Looper.getMainLooper()).post { firstScreen(Pantalla(c.get()).texto()) }
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
        return Screen(c.start().postCreate(null).resume().visible().get())
    }

    /** A start signed in as demo, at home. */
    private fun signedIn(): Screen = start().apply {
        assertTrue(sees("ENTRAR"))
        login("demo", "demo123")
        assertTrue(text(), sees("Cerrar sesión", 30000))
    }

    private fun codes(): List<JSONObject> = JSONObject(activations.readText()).getJSONArray("codigos")
        .let { a -> (0 until a.length()).map(a::getJSONObject) }

    /** Rewrites the stand-in's activations.json with the entries [keep] accepts (it may edit them). */
    private fun editCodes(keep: (JSONObject) -> Boolean) =
        activations.writeText(JSONObject().put("codigos", JSONArray(codes().filter(keep))).toString(2) + "\n")

    @Test
    fun startShowsSplashThenLogin() {
        var first = ""
        val s = start { first = it }
        // The first screen after attach must be the splash's progress and not the login form yet.
        assertTrue(first, first.contains("0%") && !first.contains("ENTRAR")) // the splash's progress
        assertTrue(s.text(), s.sees("ENTRAR"))
        assertTrue(s.sees("Activa con tu celular"))
    }

    @Test
    fun loginRefusesBadInputThenGoodLoginReachesHome() {
        val s = start()
        assertTrue(s.sees("ENTRAR"))
        s.p.pulsa("ENTRAR")
        assertTrue(s.text(), s.sees(LoginViewModel.MSG_CAMPOS_VACIOS, 3000))
        // Each refused account shows its own message, and none of them leaves a session.
        s.login("demo", "mala")
        assertTrue(s.text(), s.sees("Usuario o contraseña incorrectos"))
        s.login("vencido", "vencido123")
        assertTrue(s.text(), s.sees("La cuenta ha vencido"))
        s.login("desactivado", "desactivado123")
        assertTrue(s.text(), s.sees("La cuenta está desactivada"))
        assertFalse(AppRepository.haySesion())
        s.login("demo", "demo123")
        assertTrue(s.text(), s.sees("Cerrar sesión", 30000))
        assertEquals("demo", AppRepository.getUsuarioActual())
    }

    @Test
    fun aStartWhoseCatalogsFailOffersToSignInAgain() {
        // A panel that accepts the account and fails every catalog.
        val panel = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        panel.createContext("/") { ex ->
            val body = """{"user_info":{"auth":1,"status":"Active"}}""".toByteArray()
            // Any request whose query holds "action=" gets status 500 with no body, which -1
            // signals. Every other request gets the account JSON, so signing in succeeds and every
            // catalog fails.
            if ("action=" in ex.requestURI.query.orEmpty()) ex.sendResponseHeaders(500, -1)
            else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
            ex.close()
        }
        panel.start()
        try {
            // The account is signed in against the local panel before the activity starts, so the
            // start that follows loads from it.
            assertTrue(runBlocking { AppRepository.autenticar("fallo", "fallo1", "http://127.0.0.1:${panel.address.port}") }.isSuccess)
            val s = start()
            assertTrue(s.text(), s.sees("Volver a ingresar", 30000))
            s.p.pulsa("Volver a ingresar")
            assertTrue(s.text(), s.sees("ENTRAR"))
        } finally {
            // stop(0) closes the server without waiting, even when an assertion failed.
            panel.stop(0)
        }
    }

    @Test
    fun savedUserIsOfferedOnNextStartAndCanBeRemoved() {
        signedIn()
        // A new process has no session: the splash signs in again with the saved last user.
        AppRepository.clearSession()
        val again = start()
        assertTrue(again.text(), again.sees("Cerrar sesión", 30000))
        again.p.pulsa("Cerrar sesión")
        // After logging out, the next start offers the saved account on the login screen.
        val third = start()
        assertTrue(third.text(), third.sees("Accesos guardados"))
        assertTrue(third.text(), third.sees("demo"))
        val saved = runBlocking { prefs.savedUsersFlow.first() }
        assertEquals(listOf("demo"), saved.map(SavedUser::username))
        // The user is removed through a separate LoginViewModel. The screen already showing must
        // drop the list after one second of looper time.
        LoginViewModel(app).deleteSavedUser(saved.single())
        third.p.espera(1000)
        // A wait of 0 ms makes sees a single immediate check.
        assertFalse(third.text(), third.sees("Accesos guardados", 0))
        assertTrue(runBlocking { prefs.savedUsersFlow.first() }.isEmpty())
    }

    @Test
    fun approvedActivationCodeSignsIn() {
        // This device's value is read before the start, to pick out its entries in the activations
        // file.
        val aparato = runBlocking { prefs.aparato().first }
        val s = start()
        assertTrue(s.sees("Activa con tu celular"))
        var code = ""
        // Poll for up to 150 rounds of about 100 ms each, taking the newest code listed for this
        // device.
        for (i in 0 until 150) {
            if (code.isNotEmpty()) break
            s.p.espera(100)
            code = codes().lastOrNull { it.getString("aparato") == aparato }?.getString("codigo").orEmpty()
        }
        assertTrue(s.text(), code.isNotEmpty() && s.sees(code))
        // Approve it the way the stand-in expects: "approved": true with the account to sign in with.
        editCodes { e ->
            if (e.getString("codigo") == code) e.put("approved", true).put("usuario", "demo").put("clave", "demo123")
            // Returning true keeps every entry; only the matching one is edited.
            true
        }
        assertTrue(s.text(), s.sees("Cerrar sesión", 40000))
        assertEquals("demo", AppRepository.getUsuarioActual())
    }

    @Test
    fun parentalControlIsTurnedOnWithAPinAndOffOnlyWithIt() {
        val s = signedIn()
        s.p.pulsa("Configuración")
        assertTrue(s.text(), s.sees("Activar control parental"))
        s.p.pulsa("Activar control parental")
        assertTrue(s.text(), s.sees("Escribe un PIN", 3000))
        s.p.escribe(0, "1234"); s.p.pulsa("Activar control parental")
        assertTrue(s.text(), s.sees("Desactivar control parental", 3000))
        // The flag is cleared in memory and then reloaded from what was stored for "demo", which
        // shows the PIN screen saved it per user.
        AppSettings.parentalEnabled = false
        runBlocking { prefs.cargarParentalDe("demo", AppSettings) } // saved for the signed-in user
        assertTrue(AppSettings.parentalEnabled)
        s.p.escribe(0, "9999"); s.p.pulsa("Desactivar control parental")
        // A wrong PIN shows the error and leaves parental control on.
        assertTrue(s.text(), s.sees("PIN incorrecto", 3000) && AppSettings.parentalEnabled)
        s.p.escribe(0, "1234"); s.p.pulsa("Desactivar control parental")
        assertTrue(s.text(), s.sees("Activar control parental", 3000))
        assertFalse(AppSettings.parentalEnabled)
    }
}
