/*
 * Masks credentials in URLs with three regex passes: path segments, then query parameters, then
 * userinfo. Each pass runs on the output of the one before.
 */
package app.p2p

/**
 * Masks credentials in stream URLs.
 *
 * Replaces the two path segments after `/live`, `/movie` or `/series` with `***`,
 * as well as `username`/`password` query values and `user:pass@` userinfo.
 */
object UrlRedactor {
    private val PATH_PATTERN =
        Regex("""(/|%2F)(live|movie|series)(/|%2F)[^/%?&]+(/|%2F)[^/%?&]+""", RegexOption.IGNORE_CASE)
    /**
     * The captured prefix keeps the "?" or "&" and the parameter name. Example:
     * "?username=a&password=b" becomes "?username=***&password=***".
     */
    private val CREDENTIAL_PARAM_PATTERN =
        Regex("""([?&](?:username|password)=)[^&]*""", RegexOption.IGNORE_CASE)
    /**
     * Needs a colon in the userinfo, so "://u:p@host" is masked but "://u@host" is left unchanged.
     */
    private val USERINFO_PATTERN =
        Regex("""://[^/@\s]+:[^/@\s]+@""")

    /**
     * Replace credential segments in a stream URL.
     *
     * Stream paths follow `/{type}/{username}/{password}/{filename}`.
     * Replaces username and password segments with `***`, leaving type and filename intact.
     */
    fun redact(url: String): String {
        // Replace /live/user/pass (also /movie, /series, and %2F-encoded slashes)
        val pathReplaced = PATH_PATTERN.replace(url) { match ->
            "${match.groupValues[1]}${match.groupValues[2]}${match.groupValues[3]}***${match.groupValues[4]}***"
        }

        // Replace ?username=xxx&password=yyy
        val paramReplaced = CREDENTIAL_PARAM_PATTERN.replace(pathReplaced) { match ->
            "${match.groupValues[1]}***"
        }

        // Replace user:pass@ in URL authorities
        return USERINFO_PATTERN.replace(paramReplaced, "://***:***@")
    }
}
