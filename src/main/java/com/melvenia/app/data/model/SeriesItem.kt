/*
 * A series of the panel's catalog (name, series id, category) and one of its episodes
 * (id, season, number, title, file extension), as the player API lists them.
 */
package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Serie del catálogo. */
data class SeriesItem(
    @SerializedName("name") val name: String = "",
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("category_id") val categoryId: String? = null,
)

/** Episodio de una serie; su dirección va bajo /series con [id] y [containerExtension]. */
data class Episode(
    @SerializedName("id") val id: String = "",
    @SerializedName("season") val season: Int = 0,
    @SerializedName("episode_num") val episodeNum: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("container_extension") val containerExtension: String = "mp4",
)
