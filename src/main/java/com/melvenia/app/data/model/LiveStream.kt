/*
 * A live channel of the panel's catalog: its name, its stream id (the number in the channel's
 * .m3u8/.ts address) and the id of the category it belongs to, which may be missing.
 */
package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Canal en vivo del catálogo. */
data class LiveStream(
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("category_id") val categoryId: String? = null,
)
