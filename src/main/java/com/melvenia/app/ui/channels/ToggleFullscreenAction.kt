package com.melvenia.app.ui.channels

// Acción del botón de pantalla completa.
internal fun toggleFullscreenAction(viewModel: ChannelsViewModel): () -> Unit = { viewModel.toggleFullscreen() }
