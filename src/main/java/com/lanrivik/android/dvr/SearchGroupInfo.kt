/*
 * Groups the airings and rules found for one SearchGroup, and labels the pass type from the
 * group's ID prefix. Equality and hashing look only at group.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)

class SearchGroupInfo(
        val airings: Array<Airing> = arrayOf(),
        var rules: Array<Rule> = arrayOf(),
        val group: SearchGroup? = null) {

    /**
     * Uses the same "TEAM-" prefix test as SearchGroup.isTeam. A null group falls through to
     * "Series Pass".
     */
    val passType: String
        get() {
            if (group != null && group.ID.startsWith("TEAM-")) {
                return "Team Pass"
            } else {
                return "Series Pass"
            }
        }

    //region Object methods ----------------------------------------------------------------------------------------------------

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Airings and rules are ignored, so two instances with the same group are equal even if
        // their arrays differ. Two instances whose groups are both null are also equal.
        if (javaClass != other?.javaClass) {
            return false
        }
        other as SearchGroupInfo
        if (group != other.group) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // This matches equals, so the hash stays stable when the mutable rules array is replaced.
        return group?.hashCode() ?: 0
    }

    override fun toString(): String {
        // contentToString prints the array elements themselves, not the arrays' identity hashes.
        return "SearchGroupInfo(airings=${airings.contentToString()}, rules=${rules.contentToString()}, group=$group)"
    }

    //endregion
}
