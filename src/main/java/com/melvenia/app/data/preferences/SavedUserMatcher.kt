/*
 * Predicate that matches a saved user having the same url and username as the given user; other
 * fields are ignored.
 */
package com.melvenia.app.data.preferences

import com.melvenia.app.data.model.SavedUser

internal class SavedUserMatcher(private val user: SavedUser) : (SavedUser) -> Boolean {
    override fun invoke(it: SavedUser) = it.url == user.url && it.username == user.username
}
