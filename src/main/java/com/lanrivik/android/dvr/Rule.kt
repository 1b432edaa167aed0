/*
 * Models a DVR recording rule that Moshi reads and writes as JSON, with its match conditions held
 * in six optional maps (EQ, NE, IN, NI, GT, LT) next to its keep and padding settings. Computed
 * properties read the EQ map to tell team passes from season passes and to pull out the series or
 * team identifier. The keep and padding setters raise the changed flag only when a value really
 * differs, while setNew always raises it, so callers can tell that an edited rule needs saving.
 * copyFrom and applyClient overwrite fields in place without touching changed.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Rule(
    val ID: String,
    var Name: String,
    var Image: String?,
    var Paused: Boolean = false,
    var Rerecord: Boolean = false,

    var KeepOnly: String = "",
    var KeepNum: Int = 0,
    var PaddingStart: Int = 0,
    var PaddingEnd: Int = 0,

    var EQ: Map<String, Any>? = null,
    var NE: Map<String, Any>? = null,

    var IN: Map<String, Any>? = null,
    var NI: Map<String, Any>? = null,

    var GT: Map<String, Any>? = null,
    var LT: Map<String, Any>? = null,

    var UpdatedAt: Long = 0,
    var Priority: Long = 0,
    var NumJobs: Long = 0,
    var Limit: Long = 0,
    @Transient var changed: Boolean = false,
) {
    /**
     * Any rule whose EQ map lacks a TeamIDs key counts as a season pass, including one whose EQ is
     * null.
     */
    val passType: String
        get() = if (hasTeamIds()) "Team Pass" else "Season Pass"

    /**
     * The stored start padding is paired with the word "early"; setPaddingStart reads back only
     * the num part of such a setting.
     */
    val paddingStartOption: PaddingSetting
        get() = PaddingSetting(PaddingStart, "early")

    val paddingEndOption: PaddingSetting
        get() = PaddingSetting(PaddingEnd, "later")

    val keepOnlySetting : KeepSetting
        get() = KeepSetting(KeepOnly, KeepNum)

    /**
     * True only when EQ maps Tags to exactly the string "New"; a null EQ or a missing key gives
     * false.
     */
    fun isNew(): Boolean {
        return EQ?.get("Tags") == "New"
    }

    /**
     * A team pass has team IDs.
     */
    fun hasTeamIds(): Boolean {
        // Comparing with true turns a null EQ into false instead of null.
        return EQ?.containsKey("TeamIDs") == true
    }

    /**
     * Gets the team pass identifier, an ID like TEAM-123, or null when the
     * rule has no team ID.
     */
    val teamTag: String?
        get() {
            // The safe cast gives null when the TeamIDs value is not a String, such as a number
            // after JSON parsing, so hasTeamIds can be true while teamTag is null.
            val teamTag = EQ?.get("TeamIDs") as? String ?: return null
            return "TEAM-$teamTag"
        }

    /**
     * Like teamTag, this is null unless SeriesID holds a String.
     */
    val seriesId: String?
        get() = EQ?.get("SeriesID") as? String

    fun copyFrom(other: Rule) {
        // A rule with a different ID is silently ignored, so a mismatched call leaves this rule
        // untouched.
        if (ID != other.ID) {
            return
        }

        this.Name = other.Name
        this.Image = other.Image
        this.Paused = other.Paused
        this.Rerecord = other.Rerecord
        this.KeepOnly = other.KeepOnly
        this.KeepNum = other.KeepNum
        this.PaddingStart = other.PaddingStart
        this.PaddingEnd = other.PaddingEnd
        // The maps are assigned by reference, so both rules share the same map instances
        // afterwards.
        this.EQ = other.EQ
        this.NE = other.NE
        this.IN = other.IN
        this.LT = other.LT
        this.GT = other.GT
        this.NI = other.NI
        this.Priority = other.Priority
        this.Limit = other.Limit
        this.NumJobs = other.NumJobs
        this.UpdatedAt = other.UpdatedAt
    }

    fun setNew(new: Boolean) {
        if (new) {
            // A new map is built because EQ is a read-only Map; a null EQ becomes a map holding
            // only Tags=New, and any other conditions are kept.
            this.EQ = this.EQ
                .orEmpty()
                .toMutableMap()
                .apply {
                    put ("Tags", "New")
                }
                .toMap()
        } else if (this.EQ?.containsKey("Tags") == true) {
            // filterKeys returns a new map without Tags and keeps every other condition.
            this.EQ = this.EQ
                ?.filterKeys {
                    return@filterKeys it != "Tags"
                }
        }
        // changed is raised even when the rule already had the requested new-only state.
        changed = true
    }

    fun applyClient(client: DvrClient?): Rule {
        // A null client or null info returns the rule unchanged; otherwise the four fields are
        // overwritten without raising changed.
        val clientInfo = client?.info ?: return this
        KeepOnly = clientInfo.keepDescription
        KeepNum = clientInfo.keepCount
        PaddingStart = clientInfo.paddingBefore
        PaddingEnd = clientInfo.paddingAfter
        return this
    }

    fun setKeepOnly(value: KeepSetting) {
        // Either part differing counts as a change, and both parts are then replaced together.
        if (KeepOnly != value.only || KeepNum != value.num) {
            KeepOnly = value.only
            KeepNum = value.num
            changed = true
        }
    }

    fun setPaddingEnd(value: PaddingSetting) {
        val seconds = value.num
        // Only the number is stored; the label in the setting is dropped.
        if (PaddingEnd != seconds) {
            PaddingEnd = seconds
            changed = true
        }
    }

    fun setPaddingStart(value: PaddingSetting) {
        val seconds = value.num
        if (PaddingStart != seconds) {
            PaddingStart = seconds
            changed = true
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Rule) return false

        if (this.ID != other.ID) return false
        if (this.Name != other.Name) return false
        if (this.Image != other.Image) return false
        if (this.Paused != other.Paused) return false
        if (this.Rerecord != other.Rerecord) return false

        if (this.KeepOnly != other.KeepOnly) return false
        if (this.KeepNum != other.KeepNum) return false
        if (this.PaddingEnd != other.PaddingEnd) return false
        if (this.PaddingStart != other.PaddingStart) return false

        if (this.EQ != other.EQ) return false
        if (this.NE != other.NE) return false
        if (this.IN != other.IN) return false
        if (this.NI != other.NI) return false
        if (this.GT != other.GT) return false
        if (this.LT != other.LT) return false

        if (this.UpdatedAt != other.UpdatedAt) return false
        if (this.Priority != other.Priority) return false
        if (this.NumJobs != other.NumJobs) return false
        if (this.Limit != other.Limit) return false

        // Because changed takes part in equality, an edited rule never equals an otherwise
        // identical unedited one.
        if (this.changed != other.changed) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal rules always hash alike.
     */
    override fun hashCode(): Int {
        var result = ID.hashCode()
        result = 31 * result + Name.hashCode()
        result = 31 * result + (Image?.hashCode() ?: 0)
        result = 31 * result + (if (Paused) 1 else 0)
        result = 31 * result + (if (Rerecord) 1 else 0)

        result = 31 * result + KeepOnly.hashCode()
        result = 31 * result + KeepNum.hashCode()
        result = 31 * result + PaddingStart.hashCode()
        result = 31 * result + PaddingEnd.hashCode()

        result = 31 * result + (EQ?.hashCode() ?: 0)
        result = 31 * result + (NE?.hashCode() ?: 0)
        result = 31 * result + (IN?.hashCode() ?: 0)
        result = 31 * result + (NI?.hashCode() ?: 0)
        result = 31 * result + (GT?.hashCode() ?: 0)
        result = 31 * result + (LT?.hashCode() ?: 0)

        result = 31 * result + UpdatedAt.hashCode()
        result = 31 * result + Priority.hashCode()
        result = 31 * result + NumJobs.hashCode()
        result = 31 * result + Limit.hashCode()

        result = 31 * result + (if (changed) 1 else 0)

        return result
    }

    override fun toString(): String {
        return "Rule(" +
                "ID=$ID, " +
                "Name=$Name, " +
                "Image=$Image, " +
                "Paused=$Paused, " +
                "Rerecord=$Rerecord, " +
                "KeepOnly=$KeepOnly, " +
                "KeepNum=$KeepNum, " +
                "PaddingStart=$PaddingStart, " +
                "PaddingEnd=$PaddingEnd, " +
                "EQ=$EQ, " +
                "NE=$NE, " +
                "IN=$IN, " +
                "NI=$NI, " +
                "GT=$GT, " +
                "LT=$LT, " +
                "UpdatedAt=$UpdatedAt, " +
                "Priority=$Priority, " +
                "NumJobs=$NumJobs, " +
                "Limit=$Limit, " +
                "changed=$changed" +
                ")"
    }
}
