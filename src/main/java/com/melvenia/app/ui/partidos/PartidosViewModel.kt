/*
 * Holds the match-schedule screen state in a StateFlow and loads the selected day's matches from
 * MatchRepository, starting at construction. Each load cancels the previous job and applies its
 * result only if the state still shows the day it started for, so quick day changes cannot show
 * another day's list.
 */
package com.melvenia.app.ui.partidos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ui.partidos.PartidosUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.matches.MatchRepository

class PartidosViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(PartidosUiState())
    val state: StateFlow<PartidosUiState> = _state.asStateFlow()

    /** Último partido abierto. */
    var ultimoAbierto: String? = null

    /**
     * Current load job; cargar cancels it before starting another.
     */
    private var carga: Job? = null

    init { cargar() }

    fun cargar(forzar: Boolean = false) {
        carga?.cancel()
        val dia = _state.value.day
        // A forced reload leaves loading and error untouched, so the current list stays visible.
        if (!forzar) _state.update { it.copy(loading = true, error = null) }
        carga = viewModelScope.launch {
            runCatching { MatchRepository.obtenerPartidos(MatchRepository.fechaParaOffset(dia)) }
                .onSuccess { lista ->
                    // Solo aplica si seguimos viendo ese mismo día.
                    _state.update {
                        if (it.day == dia)
                            it.copy(loading = false, error = null, matches = lista, now = System.currentTimeMillis())
                        else it
                    }
                }
                .onFailure { e ->
                    // A load cancelled by a newer one leaves the state to that one.
                    if (e is CancellationException) return@launch
                    _state.update {
                        if (it.day != dia) return@update it
                        // A failed forced reload keeps the shown matches and sets no error.
                        if (forzar && it.matches.isNotEmpty()) it.copy(loading = false)
                        else it.copy(loading = false, error = "No se pudo cargar la agenda. Revisa la conexión.")
                    }
                }
        }
    }

    fun elegirDia(dia: Int) {
        if (dia == _state.value.day) return
        // Matches are emptied first, so the new day never briefly shows the old list.
        _state.update { it.copy(day = dia, matches = emptyList(), error = null) }
        cargar()
    }

    /** Actualiza el reloj local. */
    fun tic() {
        _state.update { it.copy(now = System.currentTimeMillis()) }
    }
}
