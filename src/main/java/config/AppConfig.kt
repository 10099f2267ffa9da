/*
 * Names and addresses that the P2P engines share: the message types of the data-channel protocol,
 * the tracker's socket events, the paths of its probe and upload test, and the base address of the
 * panel that takes reports. The addresses come from ServerConfig, so the "app.servidor" setting
 * moves them too.
 */
package config

import app.p2p.HttpClientDefaults
import com.melvenia.app.data.ServerConfig
import okhttp3.OkHttpClient

object AppConfig {

    /** Panel que recibe los reportes de fallos. */
    val baseUrl: String get() = ServerConfig.TRACKER_HTTPS

    /** Servidor P2P principal. */
    val serverUrl: String get() = ServerConfig.TRACKER_URL

    /** Ruta de la prueba de subida (POST con datos al azar). */
    const val uploadTestPath = "/api/p2p/subida"

    /** Eventos del socket del tracker. */
    const val statsEvent = "p2p:stats"
    const val segmentsEvent = "p2p:segmentos"
    const val turnEvent = "p2p:turn"

    private val client by lazy { HttpClientDefaults.configure(OkHttpClient.Builder()).build() }

    /** Cliente HTTP compartido para el servidor P2P. */
    fun httpClient(): OkHttpClient = client

    /** Ruta corta del tracker que responde si está vivo; también la usa la sonda de ancho de banda. */
    fun probePath(): String = "/api/p2p/sonda"

    fun dataChannelLabel(): String = "segmentos"

    fun segmentRequestType(): String = "seg"
    fun chunkRequestType(): String = "trozo"
    fun ackType(): String = "ack"
    fun nackType(): String = "nack"
    fun chunkAckType(): String = "ack_trozo"
    fun chunkNackType(): String = "nack_trozo"
    fun helloType(): String = "hola"
}
