package deeplink

/*
 * The link prefixes that the app opens: its own scheme and its web address.
 */
object DeepLinkSchemes {
    /**
     * Builds a new read-only list on every call, so callers cannot change a shared one.
     */
    fun schemes() = listOf("landatrobible://", "https://bible.landatro.com/")
}
