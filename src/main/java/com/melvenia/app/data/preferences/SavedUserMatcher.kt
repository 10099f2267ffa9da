/*
 * Predicate that matches a saved user having the same url and username as the given user; other
 * fields are ignored.
 */
package com.melvenia.app.data.preferences

import com.melvenia.app.data.model.SavedUser

// Reconoce el mismo usuario (url+username)
internal class SavedUserMatcher(private val user: SavedUser) : (SavedUser) -> Boolean {
    override fun invoke(other: SavedUser): Boolean =
        other.url == user.url &&
            other.username == user.username
}
