/*
 * Maps a RecyclerView's flat positions onto section and offset pairs, so subclasses describe their
 * data only as numbered sections of items. The count, view-type and bind overrides each walk the
 * sections in order, summing getItemCountInSection until the position falls inside one. They then
 * pass the section and offset to the abstract hooks.
 */
package com.lanrivik.android.util

import androidx.recyclerview.widget.RecyclerView

abstract class SectionedAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>() {
    abstract fun getSectionCount(): Int
    abstract fun getItemCountInSection(section: Int): Int
    abstract fun getItemType(section: Int, offset: Int): Int
    abstract fun bindItem(holder: T, section: Int, offset: Int)

    protected fun getSectionAndOffset(position: Int): Pair<Int, Int> {
        val sections = getSectionCount()
        if (sections > 0) {
            var off = 0
            for (i in 0 until sections) {
                val count = getItemCountInSection(i)
                // Empty sections match nothing and are skipped; with counts 3, 0, 2, position 4
                // passes the first section (0..2) and the empty one, then gives section 2, offset
                // 1.
                if (position >= off && position < off + count)
                    return Pair(i, position - off)
                off += count
            }
        }
        // Reached for a negative position, a position past the last item, or when there are no
        // sections.
        throw Exception("invalid position $position")
    }

    protected fun getFlatPosition(section: Int, offset: Int): Int {
        val sections = getSectionCount()
        if (sections > 0) {
            var pos = 0
            for (i in 0 until sections) {
                if (i == section)
                    // Inverse of getSectionAndOffset: section 2 with offset 1 over counts 3, 0, 2
                    // yields 3 + 1 = 4; a section outside 0 until the section count throws.
                    return pos + offset
                val count = getItemCountInSection(i)
                pos += count
            }
        }
        throw Exception("invalid section $section")
    }

    override fun getItemCount(): Int {
        var count = 0
        val sections = getSectionCount()
        for (i in 0 until sections)
            count += getItemCountInSection(i)
        return count
    }

    override fun getItemViewType(position: Int): Int {
        val pair = getSectionAndOffset(position)
        return getItemType(pair.first, pair.second)
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        val pair = getSectionAndOffset(position)
        bindItem(holder, pair.first, pair.second)
    }
}
