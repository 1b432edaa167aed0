package com.lanrivik.android.dvr

/**
 * Inner callback: Receives the "movies" category results and combines them
 * with the new/recommended results.
 */
internal class SearchResultsCombiner(
    private val callback: (List<SearchGroup>, List<SearchGroup>, List<SearchGroup>) -> Unit,
    private val new: List<SearchGroup>,
    private val recommended: List<SearchGroup>,
) : ((List<SearchGroup>) -> Unit) {
    override fun invoke(movies: List<SearchGroup>) {
        // Arguments go in the order new, recommended, movies, matching the callback's parameters.
        callback.invoke(new, recommended, movies)
    }
}
