/*
 * A movie of the panel's catalog: name, stream id, category and the file extension that
 * its address under /movie ends with.
 */
package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Película del catálogo. */
data class VodStream(
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String = "mp4",
)
