/*
 * Represents recording padding as a number of seconds plus a direction word, and turns it into a
 * label. It supplies early and late preset menus that can take one custom value, kept in ascending
 * order of seconds.
 */
package com.lanrivik.android.dvr

class PaddingSetting(val num: Int = 0, private val suffix: String = "early") {
    /**
     * Values above 60 show whole minutes by integer division, so 300 reads "5 minutes early" and
     * any leftover seconds are dropped.
     */
    val label: String get() = when {
        num == 0 -> "On time"
        num in 1..59 -> "$num seconds $suffix"
        num == 60 -> "1 minute $suffix"
        else -> "${num / 60} minutes $suffix"
    }

    /**
     * Both num and suffix count, so an early and a late padding with equal seconds are different
     * options.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaddingSetting) return false

        if (num != other.num) return false
        if (suffix != other.suffix) return false

        return true
    }

    override fun hashCode(): Int {
        var result = num
        result = 31 * result + suffix.hashCode()
        return result
    }

    override fun toString(): String {
        return "PaddingSetting(num=$num, suffix=$suffix)"
    }

    companion object {
        private val EARLY_OPTIONS = listOf(0, 10, 30, 60, 3*60, 5*60, 15*60)
            .map { PaddingSetting(it, "early") }
        private val LATE_OPTIONS = listOf(0, 10, 30, 60, 3*60, 5*60, 15*60, 30*60, 60*60, 90*60, 120*60)
            .map { PaddingSetting(it, "later") }

        val lateOptions get() = LATE_OPTIONS
        val earlyOptions get() = EARLY_OPTIONS

        private fun List<PaddingSetting>.withOption(opt: PaddingSetting): Array<PaddingSetting> {
            var ps = this
            // contains uses this class's equality. An absent option is added, and the list is
            // re-sorted by seconds alone, so 120 lands between 60 and 180.
            if (!this.contains(opt)) {
                ps = ps.toMutableList().apply {
                    add(opt)
                }.distinct().sortedWith(PaddingSecondsComparator())
            }
            return ps.toTypedArray()
        }

        fun lateOptionsWith(opt: PaddingSetting): Array<PaddingSetting> =
            lateOptions.withOption(opt)

        fun earlyOptionsWith(opt: PaddingSetting): Array<PaddingSetting> =
            earlyOptions.withOption(opt)

        class PaddingSecondsComparator : Comparator<PaddingSetting> {
            override fun compare(a: PaddingSetting, b: PaddingSetting): Int {
                return compareValues(a.num, b.num)
            }
        }
    }
}
