package app.p2p

import org.json.JSONObject

data class RemoteControlConfig(
    val maxUploadMbps: Double = 0.0,
    val mapIntervalMs: Long = 2000L,
    val rescueAfterMs: Long = 9000L,
    val rescueMarginMs: Long = 3000L,
    val startupWaitMs: Long = 1500L,
) {
    override fun toString(): String =
        "ControlRemoto(topeSubidaMbps=$maxUploadMbps, mapaCadaMs=$mapIntervalMs, rescateTrasMs=$rescueAfterMs, " +
            "margenRescateMs=$rescueMarginMs, esperaArranqueMs=$startupWaitMs)"

    companion object {
        fun parse(json: JSONObject?): RemoteControlConfig {
            val default = RemoteControlConfig()
            if (json == null) return default
            fun long(name: String, default: Long, min: Long, max: Long) =
                json.optLong(name, default).coerceIn(min, max)
            return RemoteControlConfig(
                maxUploadMbps = json.optDouble("topeSubidaMbps", 0.0)
                    .takeUnless { it.isNaN() }?.coerceIn(0.0, 1000.0) ?: 0.0,
                mapIntervalMs = long("mapaCadaMs", default.mapIntervalMs, 1000L, 10000L),
                rescueAfterMs = long("rescateTrasMs", default.rescueAfterMs, 2000L, 20000L),
                rescueMarginMs = long("margenRescateMs", default.rescueMarginMs, 1000L, 15000L),
                startupWaitMs = long("esperaArranqueMs", default.startupWaitMs, 0L, 10000L),
            )
        }
    }
}
