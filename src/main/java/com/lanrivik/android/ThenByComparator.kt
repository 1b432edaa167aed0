/*
 * Compares pairs with the wrapped comparator first and breaks ties by natural order of the second
 * values. For example, tied pairs (x, 3) and (y, 1) compare as positive.
 */
package com.lanrivik.android

class ThenByComparator<A, B: Comparable<B>>(val comparator: Comparator<Pair<A, B>>): Comparator<Pair<A, B>>{
    override fun compare(pair1: Pair<A, B>, pair2: Pair<A, B>): Int {
        val comparison = comparator.compare(pair1, pair2)
        return if( comparison == 0 )
            compareValues(pair1.second, pair2.second)
        else
            comparison
    }
}
