/*
 * Builds a relative route listing channels by stream id and label. Ids are joined with commas and
 * left unencoded, while labels are joined with U+001F and then URI-encoded as one value, so
 * position i in each list refers to the same channel.
 */
package app.ui.navigation

import android.net.Uri
import app.matches.MatchRepository.ChannelEntry
import com.melvenia.app.ui.channels.ChannelsViewModel

object ChannelQueryBuilder {

    fun buildChannelQuery(
        titulo: String,
        canales: List<ChannelEntry>,
    ): String {
        val ids = canales.joinToString(",") { it.streamId.toString() }
        // Los nombres se separan con el carácter de control U+001F.
        val nombres = canales.joinToString(ChannelsViewModel.SEPARADOR) { it.label }
        return "channels?titulo=${Uri.encode(titulo)}" +
            "&ids=$ids&nombres=${Uri.encode(nombres)}"
    }
}
