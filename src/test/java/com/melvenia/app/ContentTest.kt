/*
 * Content jobs against the stubs: catalog lists after login, channel favourites/recents, movie and
 * series favourites and playback addresses, matches with reminders, self-update and a setting; a
 * frozen picture's reload and report, and channels played direct after crashes or when blocked.
 */
package com.melvenia.app

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.lifecycle.*
import app.matches.MatchRepository.MatchState
import app.matches.ReminderStore
import app.p2p.CrashGuard
import app.p2p.FreezeMonitor
import app.p2p.P2PManager
import app.p2p.PlaybackReporter
import com.melvenia.app.data.*
import com.melvenia.app.data.model.ALL_LIVE_CATEGORY
import com.melvenia.app.data.model.LiveStream
import com.melvenia.app.data.preferences.PreferencesManager
import com.melvenia.app.ui.channels.ChannelsViewModel
import com.melvenia.app.ui.login.LoginViewModel
import com.melvenia.app.ui.partidos.PartidosViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)

    /** Idles the main looper until [cond] holds (or fails after 20 s). */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(100)
        }
        throw AssertionError("timeout: $what")
    }

    /**
     * The path is relative to the working directory. Expected values come from the stub's data
     * files, not from literals, so the tests follow any edit to that data.
     */
    private fun stub(file: String) = File("stubs/data/$file").readText()
    private fun items(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    /**
     * The "nombre" values are kept in file order, so the tests compare ordered lists, not sets.
     */
    private fun names(a: JSONArray, filter: (JSONObject) -> Boolean = { true }) =
        items(a).filter(filter).map { it.getString("nombre") }
    private fun names(file: String, filter: (JSONObject) -> Boolean = { true }) = names(JSONArray(stub(file)), filter)

    private fun login(user: String = "demo", pass: String = "demo123"): LoginViewModel {
        val vm = LoginViewModel(app)
        vm.onUsernameChange(user); vm.onPasswordChange(pass)
        var ok = false
        vm.login { ok = true }
        until("login $user") { ok || vm.state.value.error != null }
        return vm
    }

    private fun loggedInWithCatalogs() {
        // Parental control is turned off first, so the visible lists hold every catalog entry. The
        // progress callback of loadAllData is ignored.
        AppSettings.parentalEnabled = false
        val vm = login()
        assertEquals(null, vm.state.value.error)
        runBlocking { AppRepository.loadAllData(app) { _, _ -> } }
    }

    /**
     * Returns the status and the body size in bytes, or 0 for any status other than 200. The
     * stream is closed by use.
     */
    private fun fetch(url: String): Pair<Int, Int> = (URL(url).openConnection() as HttpURLConnection).run {
        responseCode to (if (responseCode == 200) inputStream.use { it.readBytes().size } else 0)
    }

    /**
     * The view models are owned by this store. Clearing it after each test clears them, so no
     * ChannelsViewModel lives on into the next test.
     */
    private val store = ViewModelStore()

    @After fun clearViewModels() = store.clear()

    /**
     * The view model plays the first channel at once; that recents write runs its DataStore
     * transform on the main looper, so it is awaited (left pending, it blocks the shared DataStore).
     */
    private fun channels(): ChannelsViewModel {
        // The factory ignores modelClass and always builds a ChannelsViewModel with an empty
        // SavedStateHandle.
        val vm = ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>) = ChannelsViewModel(app, SavedStateHandle()) as V
        })[ChannelsViewModel::class.java]
        // The !! requires the constructor to have already picked a channel to play.
        val first = vm.state.value.playingChannel!!.streamId
        until("first channel in recents") { runBlocking { prefs.recentsFlow.first() }.firstOrNull() == first }
        return vm
    }

    @Test
    fun listsShowTheStubCatalogAfterLogin() {
        loggedInWithCatalogs()
        val vm = channels()
        vm.selectCategory(ALL_LIVE_CATEGORY)
        assertEquals(names("live.json"), vm.state.value.channels.map { it.name })
        val cats = names(JSONObject(stub("categories.json")).getJSONArray("live"))
        // This uses containsAll rather than equality, because the view model's list may hold
        // categories the file lacks, such as the all-channels one.
        assertTrue(vm.state.value.categories.map { it.categoryName }.containsAll(cats))
        assertEquals(names("vod.json"), AppRepository.peliculasVisibles().map { it.name })
        assertEquals(names("series.json"), AppRepository.seriesVisibles().map { it.name })
    }

    @Test
    fun parentalControlHidesAdultCategories() {
        loggedInWithCatalogs()
        AppSettings.parentalEnabled = true
        // Both lists are captured while the flag is on, and the flag is turned off before any
        // assertion, so a failing assertion does not leave the filter on. optString gives "" for
        // an entry with no "categoria", so such an entry counts as visible.
        val canales = AppRepository.canalesVisibles().map { it.name }
        val pelis = AppRepository.peliculasVisibles().map { it.name }
        AppSettings.parentalEnabled = false
        assertEquals(names("live.json") { it.optString("categoria") != "9" }, canales)
        assertEquals(names("vod.json") { it.optString("categoria") != "109" }, pelis)
    }

    @Test
    fun channelFavouriteAndPlayedChannelAreSaved() {
        loggedInWithCatalogs()
        val vm = channels()
        val canal = AppRepository.canalesVisibles().first { it.name == "Fútbol Total" }
        // The stored favourites may already hold this channel, so the test checks that the toggle
        // flipped membership, not that it ended at a fixed value.
        val wasFav = canal.streamId in runBlocking { prefs.favoritesFlow.first() }

        vm.selectChannel(canal)
        assertEquals(canal, vm.state.value.playingChannel)
        until("recents") { runBlocking { prefs.recentsFlow.first() }.firstOrNull() == canal.streamId }

        vm.toggleFavorite(canal)
        until("favourite") { (canal.streamId in runBlocking { prefs.favoritesFlow.first() }) != wasFav }
        // The store and the view model's state are both awaited, because the state may catch up
        // after the write.
        until("state favourites") { (canal.streamId in vm.state.value.favoriteIds) != wasFav }
    }

    @Test
    fun movieAndSeriesFavouritesAndPlayback() {
        loggedInWithCatalogs()
        val peli = AppRepository.peliculasVisibles().first()
        val serie = AppRepository.seriesVisibles().first()
        runBlocking {
            val vodBefore = peli.streamId in prefs.vodFavoritesFlow.first()
            prefs.toggleVodFavorite(peli.streamId)
            assertEquals(!vodBefore, peli.streamId in prefs.vodFavoritesFlow.first())
            val serBefore = serie.seriesId in prefs.seriesFavoritesFlow.first()
            prefs.toggleSeriesFavorite(serie.seriesId)
            // A fresh PreferencesManager reads the value back, showing that it was written to
            // storage and not only held by prefs.
            assertEquals(!serBefore, serie.seriesId in PreferencesManager(app).seriesFavoritesFlow.first())

            // Playing = the players' address, served by the stub as an MPEG-TS file.
            val (code, size) = fetch(AppRepository.buildVodUrl(peli))
            // 15 segments of 100 packets of 188 bytes each come to 282,000 bytes.
            assertEquals(200, code); assertEquals(15 * 100 * 188, size) // 60 s in 4 s segments
            val episodios = AppRepository.getSeriesEpisodes(serie.seriesId)
            assertEquals(5, episodios.size); assertEquals("La llegada", episodios.first().title)
            assertEquals(200, fetch(AppRepository.buildEpisodeUrl(episodios.first())).first)
        }
    }

    @Test
    fun matchesOfTodayAndAReminderSetAndCleared() {
        val vm = PartidosViewModel(app)
        until("matches") { !vm.state.value.loading }
        val st = vm.state.value
        assertEquals(null, st.error)
        // optInt gives 0 for an entry with no "dia", so such an entry counts as today as well.
        val hoy = items(JSONObject(stub("matches.json")).getJSONArray("partidos")).filter { it.optInt("dia") == 0 }
        assertEquals(hoy.map { it.getString("id") }.toSet(), st.matches.map { it.id }.toSet())
        // The list must already be in state order. sortedBy is stable, so matches in the same
        // state keep their order and the lists compare equal.
        assertEquals(st.matches.sortedBy { it.estado.ordinal }.map { it.id }, st.matches.map { it.id })
        assertEquals(MatchState.TERMINADO, st.matches.first { it.id == "9005" }.estado) // fixed PST
        assertTrue(st.matches.first { it.id == "9003" }.canales.isEmpty())
        // A retry while a load runs: the cancelled load shows no error (seen as each state is set).
        val errors = ArrayList<String>()
        // The Unconfined dispatcher runs the collector at each new state as soon as it is set. An
        // error that appears and is then replaced is still caught, not just the final state.
        val watch = vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.state.collect { s -> s.error?.let(errors::add) } }
        vm.cargar(); vm.cargar()
        until("reload") { !vm.state.value.loading }
        watch.cancel()
        assertEquals(emptyList<String>(), errors)
        assertEquals(st.matches.size, vm.state.value.matches.size)

        val m = st.matches.first { it.id == "9001" }
        // This starts from a known state: if a reminder is already set, it is removed first, so
        // the next toggle must set it.
        if (ReminderStore.isScheduled(m.id)) ReminderStore.toggle(app, m)
        // toggle returns the new state: true once the reminder is set, false once it is cleared.
        assertTrue(ReminderStore.toggle(app, m))
        assertTrue(ReminderStore.remindersFlow.value.any { it.id == m.id && it.inicioMs == m.inicioMs })
        assertFalse(ReminderStore.toggle(app, m))
        assertFalse(ReminderStore.isScheduled(m.id))
    }

    @Test
    fun updateIsFoundDownloadedAndItsInstallResultReported() {
        val check = runBlocking { UpdateManager.checkForUpdates() }
        assertEquals(UpdateManager.UpdateStatus.OK, check.status)
        assertTrue(check.hasUpdate)
        assertEquals("0.3.19", check.version)
        assertTrue(check.downloadUrl.endsWith("/app/apk/app-0.3.19.apk"))

        // The stub's APK is a placeholder: downloaded, then refused (not this app).
        runBlocking { UpdateInstaller.checkAndInstallUpdate(app) }
        assertEquals("no se pudo instalar v0.3.19: el APK no corresponde a esta app", UpdateInstaller.statusFlow.value)
        assertEquals(null, UpdateManager.apkYaDescargado(check.downloadUrl, check.version, app))

        // The progress callback does nothing. The !! requires the download to produce a file.
        val apk = runBlocking { UpdateManager.downloadApk(check.downloadUrl, check.version, app) { } }!!
        assertEquals(apk, UpdateManager.apkYaDescargado(check.downloadUrl, check.version, app))

        // The receiver is called directly with the version and an install status. The failure
        // message carries the numeric status code.
        fun resultado(estado: Int) = ResultadoInstalacion()
            .onReceive(app, Intent().putExtra("version", "0.3.19").putExtra(PackageInstaller.EXTRA_STATUS, estado))
        resultado(PackageInstaller.STATUS_SUCCESS)
        assertEquals("instalada v0.3.19", UpdateInstaller.statusFlow.value)
        resultado(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals("no se instaló v0.3.19 (${PackageInstaller.STATUS_FAILURE_CONFLICT})", UpdateInstaller.statusFlow.value)
    }

    @Test
    fun playerSettingIsStoredAndLoadedBack() = runBlocking {
        prefs.saveSettings(AppSettings.RENDERER_DEFAULT, AppSettings.RENDERER_NATIVE, AppSettings.RENDERER_DEFAULT)
        AppSettings.playerRendererMovies = AppSettings.RENDERER_DEFAULT
        PreferencesManager(app).loadSettingsInto(AppSettings)
        assertEquals(AppSettings.RENDERER_NATIVE, AppSettings.playerRendererMovies)
        prefs.saveSettings(AppSettings.RENDERER_DEFAULT, AppSettings.RENDERER_DEFAULT, AppSettings.RENDERER_DEFAULT)
    }

    @Test
    fun aFrozenPictureReloadsTheChannelAndTheSecondTimeIsReported() {
        loggedInWithCatalogs()
        val vm = channels()
        val reports = File(System.getProperty("java.io.tmpdir"), "stub-reportes.jsonl")
        // The stub appends each report as a line to this file in the temp directory. Only lines
        // holding "imagen_congelada" are counted, and a missing file counts as 0.
        fun sent() = if (reports.exists()) reports.readLines().count { it.contains("imagen_congelada") } else 0
        val before = sent()
        var frames = 0L
        var position = 0L
        // Fed as ExoPlayer feeds it: 100 frames in 2 s, then the frame count stops while the position runs on 7 s.
        val player = object : FreezeMonitor.PlaybackSource {
            override val isPlaying = true
            override val bufferLevel = 10_000L
            override val frameCount get() = frames
            override val positionMs get() = position
        }
        val monitor = FreezeMonitor(player, vm::onFrozenImage).apply { start(false) }
        // Each of the 18 steps moves the position and the main looper's clock on by 500 ms, so
        // checks the monitor posts to the looper get to run. Frames rise by 25 only in the first
        // four steps.
        fun play() = repeat(18) { i ->
            if (i < 4) frames += 25
            position += 500
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        play()
        // The first freeze only reloads the channel.
        assertEquals(1, vm.state.value.recargas)
        // The sleep gives a report that might be sent in the background time to arrive, so the
        // unchanged count shows that the first freeze was not reported.
        Thread.sleep(1000)
        assertEquals(before, sent())
        play()
        monitor.stop()
        assertEquals(2, vm.state.value.recargas)
        // The report from the second freeze may reach the file only after the second reload, so it
        // is polled for.
        until("report") { sent() == before + 1 }
    }

    /**
     * CrashGuard's private "prefs" field is reached by reflection. Setting it to null is how a new
     * process is imitated.
     */
    private val guardPrefs = CrashGuard::class.java.getDeclaredField("prefs").apply { isAccessible = true }

    /** A new process forgets CrashGuard's install; MainActivity installs it again, reading how the last run ended. */
    private fun newProcess(start: Boolean = true) {
        guardPrefs.set(CrashGuard, null)
        if (start) Robolectric.buildActivity(MainActivity::class.java).create().destroy()
    }

    @Test
    fun aBlockedChannelAndAllChannelsAfterRepeatedCrashesPlayDirect() {
        ShadowProcess.setPid(4242)
        newProcess()
        loggedInWithCatalogs()
        val vm = channels()
        until("P2P ready") { P2PManager.isReady() }
        // The destructuring needs at least three channels besides the one already playing; with
        // fewer it throws.
        val (a, b, c) = AppRepository.canalesVisibles().filter { it != vm.state.value.playingChannel }
        // The channel is played through the view model, and the result tells whether its address
        // goes through the local proxy.
        fun proxied(canal: LiveStream): Boolean {
            vm.selectChannel(canal)
            return PlaybackReporter.isLocalProxy(vm.state.value.playingUrl)
        }
        CrashGuard.blockChannel("${a.streamId}")
        assertFalse(proxied(a))
        assertTrue(proxied(b))

        // The P2P session on b is marked open; the run ends in a Java crash, an hour after another: weight 2 in 24 h.
        val guard = guardPrefs.get(CrashGuard) as SharedPreferences
        // The session mark is written after playback starts, so it is polled for before the crash
        // record is written next to it.
        until("session mark") { guard.contains("abierto") }
        // commit writes at once, so the install that newProcess triggers reads these values.
        guard.edit().putInt("caida_java_pid", 4242).putString("caidas", "${System.currentTimeMillis() - 3_600_000}:1.0").commit()
        newProcess()
        try {
            assertFalse(proxied(c))
        } finally {
            guard.edit().clear().commit()
            newProcess(start = false)
        }
    }
}
