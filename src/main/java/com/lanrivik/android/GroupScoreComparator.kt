/*
 * Comparator that orders group and score pairs by score, highest first, because the arguments are
 * swapped.
 */
package com.lanrivik.android

import com.lanrivik.android.dvr.Group

class GroupScoreComparator : Comparator<Pair<Group, Int>> {
    override fun compare(p0: Pair<Group, Int>, p1: Pair<Group, Int>): Int {
        return compareValues(p1.second, p0.second)
    }
}
