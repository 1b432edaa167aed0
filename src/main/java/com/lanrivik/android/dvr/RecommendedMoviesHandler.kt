package com.lanrivik.android.dvr

/**
 * Callback: Receives the recommended results and fires the "movies" category
 * fetch.
 */
internal class RecommendedMoviesHandler(
    private val client: Client,
    private val callback: (List<SearchGroup>, List<SearchGroup>, List<SearchGroup>) -> Unit,
    private val new: List<SearchGroup>,
) : ((List<SearchGroup>) -> Unit) {
    override fun invoke(recommended: List<SearchGroup>) {
        // Fetches the third category. The final callback only fires once the "movies" results
        // arrive.
        client.browse("movies", callback = SearchResultsCombiner(callback, new, recommended))
    }
}
