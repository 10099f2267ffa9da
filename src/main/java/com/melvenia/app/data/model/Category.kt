/*
 * A category of the content panel (live, movies or series) as the panel's player API returns it,
 * plus the fixed pseudo-categories the channel screen puts before the panel's own: all channels,
 * recently watched, favorites and channels with P2P peers. Their ids start and end with "__", so
 * they never clash with the panel's numeric ids.
 */
package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Categoría del panel; [parentId] es la categoría madre (0 = ninguna, -1 = categoría propia de la app). */
data class Category(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("parent_id") val parentId: Int = 0,
)

/** Todos los canales visibles. */
val ALL_LIVE_CATEGORY = Category(categoryId = "__todos__", categoryName = "Todos los canales", parentId = -1)

/** Canales vistos hace poco, el último primero. */
val RECENT_CATEGORY = Category(categoryId = "__recientes__", categoryName = "Recientes", parentId = -1)

/** Canales marcados como favoritos. */
val FAVORITES_CATEGORY = Category(categoryId = "__favoritos__", categoryName = "Favoritos", parentId = -1)

/** Canales que ahora mismo tienen pares en el P2P. */
val P2P_CATEGORY = Category(categoryId = "__p2p__", categoryName = "P2P", parentId = -1)
