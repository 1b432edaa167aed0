/*
 * Describes a recording retention rule as a mode string plus a count, and gives it a display
 * label. It also offers a fixed menu of rules that can be widened with one extra rule.
 */
package com.lanrivik.android.dvr

data class KeepSetting(val only: String = "", val num: Int = 0) {
    val label: String get() = when {
        only == "last" -> "Last $num recordings"
        only == "unwatched" && num == 0 -> "Unwatched only"
        // Reached only when the count is nonzero, so a setting of ("unwatched", 5) reads "Last 5
        // watched".
        only == "unwatched" -> "Last $num watched"
        else -> "All recordings"
    }

    companion object {
        private val OPTIONS = arrayOf(
            KeepSetting("", 0),
            KeepSetting("last", 1),
            KeepSetting("last", 3),
            KeepSetting("last", 5),
            KeepSetting("last", 10),
            KeepSetting("last", 20),
            KeepSetting("last", 30),
            KeepSetting("unwatched", 0),
            KeepSetting("unwatched", 1),
            KeepSetting("unwatched", 3),
            KeepSetting("unwatched", 5),
            KeepSetting("unwatched", 10),
            KeepSetting("unwatched", 20),
            KeepSetting("unwatched", 30),
        )

        val options get() = OPTIONS

        fun withOption(opt: KeepSetting): Array<KeepSetting> {
            var ps = options
            // An absent rule is appended, then the list is sorted by mode string and then by
            // count. For example, ("last", 7) lands between 5 and 10, after every empty-mode
            // entry.
            if (!ps.contains(opt)) {
                ps = ps.toMutableList().apply {
                    add(opt)
                }.distinct().sortedWith(compareBy<KeepSetting>({ it.only }, { it.num })).toTypedArray()
            }
            return ps
        }
    }
}
