/*
 * Holds server and tracker addresses as values that XorHexDecoder.decode computes once, when the
 * object is first accessed. SERVERS is a one-element list. The system property "app.servidor" (a base
 * address such as http://127.0.0.1:8090) points them all at a server on this machine instead.
 */
package com.melvenia.app.data

import app.p2p.XorHexDecoder

/**
 * Direcciones de servidores; se guardan cifradas y se decodifican al cargar el objeto.
 */
object ServerConfig {

    private val local: String? = System.getProperty("app.servidor")?.trimEnd('/')

    val SERVERS = listOf(local ?: XorHexDecoder.decode("0535072405657f1d33420d0d0d13160a5153"))

    val TRACKER_URL   = local ?: XorHexDecoder.decode("053507244c707f03661a4d5d58414b1506001c0719587b4064466f")
    val TRACKER_BO    = local ?: XorHexDecoder.decode("0535072405657f1d324c4d181317064f57421f5b401e35057a153c")
    val TRACKER_HTTPS = local ?: XorHexDecoder.decode("0535072405657f1d2451020f0a1317095f51414257432210")

    val PANEL_APP     = local?.let { "$it/app" } ?: XorHexDecoder.decode("0535072405657f1d3d421018170657541c535d5b0e0c310324442f")
}
