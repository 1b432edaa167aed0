/*
 * Holds one search result group, either a series or a team. Moshi reads it from JSON, and it can
 * be passed through an Android Parcel. The ID prefix decides whether the group counts as a movie
 * or a team, and which query keys queryParams builds for a later lookup.
 */
package com.lanrivik.android.dvr

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlin.jvm.JvmField

@JsonClass(generateAdapter = true)
data class SearchGroup(
        val ID: String,
        val Name: String,
        val Summary: String?,
        val SeriesID: String?,
        val Image: String?,
        val Demo: Boolean = false) : Parcelable {

    val isMovie: Boolean
        get() {
            return ID.startsWith("MV")
        }

    val isTeam: Boolean
        get() {
            return ID.startsWith("TEAM-")
        }

    /**
     * Team IDs are sent as TeamIDs with the prefix removed, so "TEAM-42" gives TeamIDs "42".
     * replace removes every occurrence of "TEAM-", not just the leading one. Other IDs are sent
     * whole as SeriesID.
     */
    val queryParams: Map<String, Any>
        get() {
            if (isTeam) {
                return mapOf("Tags" to "New", "TeamIDs" to ID.replace("TEAM-", ""))

            } else {
                return mapOf("Tags" to "New", "SeriesID" to ID)
            }
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel, or the fields are shifted.
     * Demo is stored as 1 or 0, because it is written with writeInt.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ID)
        dest.writeString(Name)
        dest.writeString(Summary)
        dest.writeString(SeriesID)
        dest.writeString(Image)
        dest.writeInt(if (Demo) 1 else 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SearchGroup> =
                object : Parcelable.Creator<SearchGroup> {
            // Reads the five strings in the order they were written, then turns any non-zero int
            // back into true for Demo.
            override fun createFromParcel(source: Parcel): SearchGroup
                    = SearchGroup(
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readInt() != 0)
            override fun newArray(size: Int): Array<SearchGroup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
