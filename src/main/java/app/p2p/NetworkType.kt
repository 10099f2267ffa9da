/*
 * The kind of network this device is on, as the tracker and the seed name it: "cable", "wifi",
 * "datos" (mobile data) or "" when there is none or it can't be read. The player's P2PManager and
 * the seed's SeedManager both report it.
 */
package app.p2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

fun networkTypeOf(context: Context?): String {
    val cm = context?.getSystemService(ConnectivityManager::class.java) ?: return ""
    val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull() ?: return ""
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "cable"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "datos"
        else -> ""
    }
}
