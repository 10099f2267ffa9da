/*
 * Runs a loopback HTTP server that a video player uses as its HLS source. Each connection is read
 * for its request line and User-Agent, then routed to the playlist handler, the segment handler or
 * a 404. The playlist handler asks P2PManager for the channel's mode and fetches the list from
 * P2PManager.getHlsUrl or the original URL. In direct mode it resolves every segment URI;
 * otherwise it keeps only the last contiguous run of published seg_N segments and points them back
 * at /seg. start and stop share one lock and the running flag, and start rebuilds any executor a
 * previous stop shut down.
 */
package app.p2p

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Proxy HLS local en 127.0.0.1: entrega al reproductor las listas
 * reescritas y los segmentos que llegan por P2P.
 *
 * Decisión del playlist por modo:
 *   antes del alta → 503 "Esperando al tracker"
 *   P2P            → lista reescrita hacia /seg, solo con los segmentos
 *                    que alguna semilla ya publicó; 503 si no hay ninguno
 *   directo        → lista completa, con las URLs reales de los segmentos
 */
class HlsProxy(private val port: Int) {
    private val tag = "HlsProxy"
    /**
     * Set before the socket is bound and cleared by stop or a failed bind; the accept loop exits
     * once it reads false.
     */
    private val running = AtomicBoolean(false)
    /**
     * Null while stopped; a new socket is bound on each start.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Declared as var because start replaces this executor after stop has shut it down.
     */
    private var acceptExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var workers: ExecutorService = createWorkerPool()
    /**
     * Guards start and stop so that binding, closing and executor replacement never interleave.
     */
    private val lock = Any()

    /**
     * These timeouts (10 s connect, 20 s read) bound every playlist fetch, whether from the
     * tracker or the original URL.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Descarga una lista; devuelve (URL final, contenido) o null si falla
    // o si la respuesta no es una lista M3U.
    private fun fetchPlaylist(
        url: String,
        userAgent: String? = null,
        onHttpError: (Int) -> Unit = {},
    ): Pair<String, String>? = runCatching {
        // The User-Agent header is added only when a value is passed, so tracker fetches go out
        // with OkHttp's default.
        val request = Request.Builder().url(url).apply {
            userAgent?.let { header("User-Agent", it) }
        }.build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A 2xx reply whose body lacks the #EXTM3U header is also a failure, and onHttpError
            // then receives that 2xx code.
            if (!response.isSuccessful || !body.trim().startsWith("#EXTM3U")) {
                Log.e(tag, "Lista: HTTP ${response.code} de ${UrlRedactor.redact(url)}")
                onHttpError(response.code)
                // Returns null from fetchPlaylist itself; use still closes the response. Network
                // exceptions are caught by runCatching, logged and also yield null.
                return null
            }
            // La URL final de la respuesta (tras redirecciones), para
            // resolver los segmentos relativos contra la lista real.
            response.request.url.toString() to body
        }
    }.onFailure { Log.e(tag, "Lista: ${it.message} en ${UrlRedactor.redact(url)}") }.getOrNull()

    /**
     * The pattern's 1–9 digit limit keeps every match below Int.MAX_VALUE (999999999 <
     * 2147483647), so the number parses to an Int.
     */
    companion object {
        // seg_N.ts con N de hasta 9 dígitos
        private val SEGMENT_PATTERN = Regex("^seg_(\\d{1,9})\\.ts$")

        // URI="..." de una etiqueta, solo si no lleva esquema (relativa o absoluta en el host).
        private val TAG_URI = Regex("URI=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:)([^\"]+)\"")

        /**
         * Etiquetas de segmento: la primera que aparece termina el preámbulo
         * de la lista.
         */
        private val SEGMENT_TAGS = setOf(
            "#EXTINF", "#EXT-X-DISCONTINUITY", "#EXT-X-PROGRAM-DATE-TIME",
            "#EXT-X-BYTERANGE", "#EXT-X-KEY", "#EXT-X-MAP", "#EXT-X-GAP",
        )
    }

    /**
     * False after stop and after a failed bind, because the flag is cleared and the socket is null
     * in both cases.
     */
    fun isRunning(): Boolean = running.get() && serverSocket?.isClosed == false

    /**
     * 16 threads and a queue of 32. Once the queue is full, CallerRunsPolicy runs handleClient on
     * the accept thread, which stops accepting until that client is served. Idle threads exit
     * after 60 s.
     */
    private fun createWorkerPool(): ExecutorService = ThreadPoolExecutor(
        16, 16, 60L, TimeUnit.SECONDS,
        LinkedBlockingQueue(32),
        ThreadPoolExecutor.CallerRunsPolicy(),
    ).apply { allowCoreThreadTimeOut(true) }

    fun start() {
        synchronized(lock) {
            // Executors are rebuilt before the running check, so a start after stop gets live
            // pools.
            if (acceptExecutor.isShutdown) acceptExecutor = Executors.newSingleThreadExecutor()
            if (workers.isShutdown) workers = createWorkerPool()
            // getAndSet turns a second start while already running into a no-op.
            if (running.getAndSet(true)) return
            // Captured so the accept loop keeps submitting to the pool of this run, even if a
            // later start replaces workers.
            val pool = workers
            try {
                serverSocket = ServerSocket(port, 50, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
            } catch (e: Exception) {
                // Clearing the flag lets a later start retry; the exception still reaches the
                // caller.
                running.set(false)
                Log.e(tag, "No se pudo iniciar proxy en puerto $port: ${e.message}")
                throw e
            }
            // Captured too, so a loop left from an earlier run ends with its own closed socket
            // instead of accepting on this run's socket.
            val socket = serverSocket!!
            acceptExecutor.execute {
                Log.d(tag, "Proxy HLS activo en puerto $port")
                while (running.get() && !socket.isClosed) {
                    try {
                        // accept blocks. After stop, this call throws on the closed socket, the
                        // exception is not logged and the loop ends.
                        val client = socket.accept()
                        pool.execute { handleClient(client) }
                    } catch (e: Exception) {
                        if (running.get() && !socket.isClosed) Log.e(tag, "Accept: ${e.message}")
                    }
                }
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            // Cleared before the close so the accept thread treats the resulting exception as
            // shutdown.
            running.set(false)
            serverSocket?.close()
            serverSocket = null
            acceptExecutor.shutdownNow()
            val pool = workers
            // In-flight clients may finish. A daemon thread waits up to 2 s and then calls
            // shutdownNow, so stop itself never blocks.
            pool.shutdown()
            Thread {
                runCatching { if (!pool.awaitTermination(2, TimeUnit.SECONDS)) pool.shutdownNow() }
            }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Both values are URL-encoded so that an original URL carrying its own query stays one
     * parameter; parseQuery decodes them again.
     */
    fun buildProxyUrl(originalUrl: String, canal: String): String {
        val encodedCanal = URLEncoder.encode(canal, "UTF-8")
        val encodedUrl = URLEncoder.encode(originalUrl, "UTF-8")
        return "http://127.0.0.1:$port/hls.m3u8?c=$encodedCanal&url=$encodedUrl"
    }

    private fun handleClient(socket: Socket) {
        // Each read blocks at most 15 s; a timeout surfaces as an exception caught below. Failing
        // to set it does not abort the request.
        runCatching { socket.soTimeout = 15000 }
        // use closes the socket on every path, early returns included, so each connection serves
        // exactly one request.
        socket.use { sock ->
            try {
                val reader = BufferedReader(
                    InputStreamReader(sock.getInputStream(), Charsets.UTF_8), 8192,
                )
                val out = sock.getOutputStream()

                // Línea de pedido, p. ej. GET /seg?c=canal&n=660 HTTP/1.1
                val requestLine = reader.readLine() ?: return
                // Splits into method, target and version; only the target is used and the method
                // is not checked.
                val parts = requestLine.split(" ")
                if (parts.size < 2) return

                val fullPath = parts[1]
                val queryIndex = fullPath.indexOf('?')
                var path = if (queryIndex >= 0) fullPath.substring(0, queryIndex) else fullPath
                val queryString = if (queryIndex >= 0) fullPath.substring(queryIndex + 1) else ""
                val query = parseQuery(queryString)
                var channelParam = ""

                // Se guarda el User-Agent del reproductor para reenviarlo al
                // pedir la lista en modo directo.
                var userAgent: String? = null
                // Headers are read up to the blank line or end of stream; any request body is
                // ignored.
                var line = reader.readLine()
                while (!line.isNullOrEmpty()) {
                    if (line.startsWith("User-Agent:", ignoreCase = true)) {
                        // An empty User-Agent value becomes null, so no empty header is forwarded.
                        userAgent = line.substringAfter(':').trim().takeIf { it.isNotEmpty() }
                    }
                    line = reader.readLine()
                }

                when (path) {
                    "/seg" -> {
                        query["c"]?.let { channelParam = it }
                        // A missing or non-numeric n becomes -1, which serveSegment rejects with
                        // 400.
                        val n = query["n"]?.toIntOrNull() ?: -1
                        serveSegment(channelParam, n, out)
                    }
                    "/hls", "/hls.m3u8" -> {
                        // A missing c becomes an empty string, which servePlaylist rejects with
                        // 400.
                        val canal = query["c"] ?: ""
                        val url = query["url"] ?: channelParam
                        servePlaylist(canal, url, out, userAgent)
                    }
                    else -> writeResponse(out, 404, "text/plain", "Not Found".toByteArray())
                }
            } catch (e: Exception) {
                Log.e(tag, "Cliente: ${e.message}")
            }
        }
    }

    /**
     * Pairs without '=' or with an empty key are dropped, only values are decoded, and a repeated
     * key keeps its last value. For example, "c=x&n=5&flag" gives {c=x, n=5}.
     */
    private fun parseQuery(query: String): Map<String, String> =
        if (query.isEmpty()) emptyMap()
        else query.split("&").mapNotNull {
            val eq = it.indexOf('=')
            if (eq > 0) it.substring(0, eq) to URLDecoder.decode(it.substring(eq + 1), "UTF-8")
            else null
        }.toMap()

    private fun writeResponse(out: OutputStream, status: Int, contentType: String, body: ByteArray) {
        // Status codes outside this table are sent with the reason phrase "Error".
        val statusText = when (status) {
            200 -> "OK"; 400 -> "Bad Request"; 404 -> "Not Found"
            502 -> "Bad Gateway"; 503 -> "Service Unavailable"; else -> "Error"
        }
        // Content-Length is the byte size of body, not its character count.
        val header = "HTTP/1.1 $status $statusText\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Cache-Control: no-cache\r\n\r\n"
        out.write(header.toByteArray())
        out.write(body)
        out.flush()
    }

    private fun servePlaylist(canal: String, url: String, out: OutputStream, userAgent: String?) {
        if (url.isEmpty() || canal.isEmpty()) {
            writeResponse(out, 400, "text/plain", "Falta url o canal".toByteArray())
            return
        }

        // Blocks for up to 8000 ms while the channel's mode is settled.
        val mode = P2PManager.waitChannelMode(canal, 8000L)

        // Sin respuesta del tracker todavía: 503 para que el reproductor reintente.
        if (mode == ConnectionType.ESPERANDO) {
            Log.w(tag, "Canal $canal: el tracker no contestó el alta, sin lista por ahora")
            writeResponse(out, 503, "text/plain", "Esperando al tracker".toByteArray())
            return
        }

        // En P2P la lista se pide primero al tracker; en directo, al proveedor.
        val p2pUrl = if (mode == ConnectionType.P2P) P2PManager.getHlsUrl(canal) else null
        // El User-Agent del reproductor solo se reenvía en modo directo.
        val listaUA = if (mode == ConnectionType.DIRECTO) userAgent else null

        // Si la lista del tracker falla (o no hay), se usa la URL original.
        fun traerLista(): Pair<String, String>? =
            (p2pUrl?.let { fetchPlaylist(it, onHttpError = { c -> P2PManager.onHttpError(c) }) }
                ?: fetchPlaylist(url, listaUA))

        // traerLista is a local function because it runs again after the wait below. A failed
        // tracker fetch reports its code to P2PManager.onHttpError and then falls back to the
        // original URL.
        var playlist = traerLista() ?: run {
            writeResponse(out, 502, "text/plain", "Upstream error".toByteArray())
            return
        }

        // Taken from the final URL after redirects of the first fetch; the later refetch reuses
        // these values.
        val (baseUrl, origin) = splitUrl(playlist.first)

        // In direct mode the predicate is never consulted; every segment is kept with an absolute
        // URL.
        if (mode == ConnectionType.DIRECTO) {
            writeResponse(out, 200, "application/vnd.apple.mpegurl",
                rewritePlaylist(playlist.second, baseUrl, origin, canal, direct = true) { true }
                    .toByteArray())
            return
        }

        // Numbers come in list order, so first and last below span the list.
        val segIds = parseSegmentNumbers(playlist.second)
        if (segIds.isEmpty()) {
            // Sin números seg_N no hay segmentos que pedir por P2P.
            Log.e(tag, "Canal $canal: la lista no trae segmentos seg_N, no se puede hacer P2P")
            writeResponse(out, 502, "text/plain", "Lista sin seg_N".toByteArray())
            return
        }

        // Si ninguna semilla publicó aún un segmento de la lista, se espera a
        // que aparezca alguno y se vuelve a pedir la lista.
        if (segIds.none { P2PManager.tieneHuella(it) }) {
            if (!P2PManager.waitForSegments(segIds, 20_000L)) {
                Log.w(tag, "Canal $canal: ninguna semilla publicó todavía los segmentos ${segIds.first()}–${segIds.last()}")
                writeResponse(out, 503, "text/plain", "Sin semilla todavía".toByteArray())
                return
            }
            traerLista()?.let { playlist = it }
        }

        writeResponse(out, 200, "application/vnd.apple.mpegurl",
            rewritePlaylist(playlist.second, baseUrl, origin, canal, direct = false, P2PManager::tieneHuella)
                .toByteArray())
    }

    private fun serveSegment(canal: String, n: Int, out: OutputStream) {
        // n < 0 covers both a missing and an unparseable n.
        if (canal.isEmpty() || n < 0) {
            writeResponse(out, 400, "text/plain", "Falta canal o n".toByteArray())
            return
        }

        // Si el segmento no llega a tiempo se responde 503 y el reproductor reintenta.
        val data = P2PManager.fetchSegment(canal, n, 12_000L)
        if (data == null) {
            Log.w(tag, "Seg $n de $canal: no llegó a tiempo ni de peers ni del LB")
            writeResponse(out, 503, "text/plain", "Sin peers con el segmento".toByteArray())
            return
        }
        writeResponse(out, 200, "video/MP2T", data)
    }

    /**
     * Only URI lines count, and non-seg_N URIs are dropped. For example, "#EXTINF:4,",
     * "seg_660.ts", "x.ts" gives [660].
     */
    internal fun parseSegmentNumbers(content: String): List<Int> =
        content.lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { parseSegmentNumber(it) }
            .filter { it >= 0 }

    // Número N de una URI de segmento seg_N.ts (sin la query); -1 si no lo es.
    internal fun parseSegmentNumber(uri: String): Int =
        SEGMENT_PATTERN.find(uri.substringBefore('?').substringAfterLast('/'))
            ?.groupValues?.get(1)?.toIntOrNull() ?: -1

    // Divide una URL en base (hasta la última '/') y origen (esquema://host[:puerto]).
    internal fun splitUrl(url: String): Pair<String, String> {
        // If the URL has no '/', the whole string is the base.
        val base = url.substringBeforeLast("/")
        val origin = runCatching {
            val u = java.net.URI(url)
            buildString { append(u.scheme).append("://").append(u.host) }
                .let { if (u.port != -1) "$it:${u.port}" else it }
        }.getOrDefault(base)
        return base to origin
    }

    internal fun resolveUrl(line: String, baseUrl: String, origin: String): String = when {
        line.startsWith("http") -> line
        line.startsWith("/") -> "$origin$line"  // absoluta
        else -> "$baseUrl/$line"  // relativa
    }

    internal fun rewritePlaylist(
        content: String,
        baseUrl: String,
        origin: String,
        canal: String,
        direct: Boolean,
        tieneHuella: (Int) -> Boolean,
    ): String {
        // Stripping '\r' lets lists with CRLF line endings parse the same as LF lists. A relative
        // URI="..." in a tag (key, init map, rendition) is resolved like a segment URI.
        val lines = content.lines().map { it.trimEnd('\r') }
            .map { if (it.startsWith("#")) TAG_URI.replace(it) { m -> "URI=\"${resolveUrl(m.groupValues[1], baseUrl, origin)}\"" } else it }
        // Any single #EXT-X-STREAM-INF line makes the list a master. Its variant URIs are resolved
        // and wrapped in proxy URLs, so every variant list also passes through servePlaylist.
        val isMaster = lines.any { it.startsWith("#EXT-X-STREAM-INF") }
        if (isMaster) {
            // Lista maestra: cada variante pasa también por el proxy.
            return lines.joinToString("\n") { line ->
                if (line.isBlank() || line.startsWith("#")) line
                else buildProxyUrl(resolveUrl(line, baseUrl, origin), canal)
            } + "\n"
        }

        val out = StringBuilder()
        val preamble = mutableListOf<String>()
        // Each segment is stored as the tags preceding it plus its URI.
        val segments = mutableListOf<Pair<List<String>, String>>()
        var pending = mutableListOf<String>()
        // Once a segment tag or URI has appeared, every later tag goes to pending instead of the
        // preamble.
        var pastPreamble = false
        val tail = mutableListOf<String>()

        for (line in lines) {
            if (line.isBlank()) continue
            // #EXT-X-ENDLIST is moved to the tail wherever it appears, so it is always written
            // last.
            if (line.startsWith("#EXT-X-ENDLIST")) {
                tail.add(line)
            } else if (line.startsWith("#")) {
                // Hasta la primera etiqueta de segmento (o URI), todo es preámbulo.
                if (pastPreamble || isSegmentTag(line)) {
                    pending.add(line)
                    pastPreamble = true
                } else {
                    preamble.add(line)
                }
            } else {
                pastPreamble = true
                // pending is copied, then replaced, so each segment owns its own tag list.
                segments.add(pending.toMutableList() to line)
                pending = mutableListOf()
            }
        }

        if (direct) {
            preamble.forEach { out.appendLine(it) }
            for ((tags, uri) in segments) {
                tags.forEach { out.appendLine(it) }
                out.appendLine(resolveUrl(uri, baseUrl, origin))
            }
            tail.forEach { out.appendLine(it) }
            return out.toString()
        }

        // Non-seg_N URIs get -1 and are never served in P2P mode.
        val entries = segments.map { (tags, uri) -> Triple(tags, uri, parseSegmentNumber(uri)) }

        val mediaSeqLine = preamble.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE") }
        // A missing or unparseable MEDIA-SEQUENCE counts as 0.
        val originalMediaSeq = mediaSeqLine?.substringAfter(':')?.trim()?.toLongOrNull() ?: 0L
        val originalFirst = entries.firstOrNull()?.third ?: -1

        // Se sirve el último tramo continuo de segmentos con huella
        // (publicados por alguna semilla).
        var last = -1
        // Scans backwards for the newest entry that has a huella.
        for (i in entries.indices.reversed()) {
            if (entries[i].third < 0) continue
            if (tieneHuella(entries[i].third)) { last = i; break }
        }
        var start = last
        // Extends backwards while the previous entry is a seg_N with a huella. With numbers 10,
        // 11, 12, 13 and huellas on 10, 12 and 13, last is 3, start is 2, and 12 and 13 are
        // served.
        while (start > 0 && entries[start - 1].third >= 0 && tieneHuella(entries[start - 1].third)) start--
        val segmentos = if (last < 0) emptyList() else entries.subList(start, last + 1)

        // MEDIA-SEQUENCE se corre según cuántos segmentos se saltaron al inicio.
        preamble.forEach { line ->
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE") && originalFirst >= 0 && segmentos.isNotEmpty()) {
                // With MEDIA-SEQUENCE 500, first listed number 10 and first served 12, the line
                // becomes 502. When nothing is served, the original line is kept.
                out.appendLine("#EXT-X-MEDIA-SEQUENCE:${originalMediaSeq + (segmentos.first().third - originalFirst)}")
            } else {
                out.appendLine(line)
            }
        }
        for ((tags, _, number) in segmentos) {
            tags.forEach { out.appendLine(it) }
            // Each served segment becomes a /seg URL with the encoded channel and its number,
            // which serveSegment handles.
            out.appendLine("http://127.0.0.1:$port/seg?c=${URLEncoder.encode(canal, "UTF-8")}&n=$number")
        }
        tail.forEach { out.appendLine(it) }
        return out.toString()
    }

    private fun isSegmentTag(line: String): Boolean {
        // The tag name is the text before ':'; for example, "#EXTINF:4.0," gives "#EXTINF".
        val tag = line.substringBefore(':')
        return tag in SEGMENT_TAGS
    }
}
