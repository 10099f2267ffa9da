/*
 * Predicate that treats two saved users as the same entry when both url and username are exactly
 * equal.
 */
package com.melvenia.app.data.preferences

import com.melvenia.app.data.model.SavedUser

// Reconoce el mismo usuario (url+username)
internal class SavedUserMatcher(private val user: SavedUser) : (SavedUser) -> Boolean {
    override fun invoke(other: SavedUser): Boolean =
        other.url == user.url &&
            other.username == user.username
}
