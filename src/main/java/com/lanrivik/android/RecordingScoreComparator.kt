/*
 * Comparator that orders recording and score pairs by score, highest first, by swapping the
 * arguments.
 */
package com.lanrivik.android

import com.lanrivik.android.dvr.Recording

class RecordingScoreComparator : Comparator<Pair<Recording, Int>> {
    override fun compare(o1: Pair<Recording, Int>, o2: Pair<Recording, Int>): Int {
        return compareValues(o2.second, o1.second)
    }
}
