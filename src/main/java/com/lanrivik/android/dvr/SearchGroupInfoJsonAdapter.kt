/*
 * Converts SearchGroupInfo to and from a JSON object with the keys airings, rules and group,
 * handing each value to an adapter taken from Moshi when this adapter is built. fromJson reads
 * keys in any order and skips unknown ones. It records which keys it saw in a bit mask. With all
 * three present it calls the normal constructor; otherwise it looks up the defaults-filling
 * constructor once and caches it in constructorRef. toJson always writes all three keys in the
 * same order.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SearchGroupInfoJsonAdapter(moshi: Moshi) : JsonAdapter<SearchGroupInfo>() {
    /**
     * The order here fixes the indices selectName returns: 0 airings, 1 rules, 2 group, and -1 for
     * any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("airings", "rules", "group")
    private val airingsAdapter: JsonAdapter<Array<Airing>> =
        moshi.adapter(Types.arrayOf(Airing::class.java), emptySet(), "airings")
    private val rulesAdapter: JsonAdapter<Array<Rule>> =
        moshi.adapter(Types.arrayOf(Rule::class.java), emptySet(), "rules")
    private val groupAdapter: JsonAdapter<SearchGroup> = moshi.adapter(SearchGroup::class.java, emptySet(), "group")

    /**
     * Volatile so a constructor cached by one thread is seen by others; two threads racing on the
     * first lookup only repeat the reflection.
     */
    @Volatile
    private var constructorRef: Constructor<SearchGroupInfo>? = null

    override fun fromJson(reader: JsonReader): SearchGroupInfo {
        var airings: Array<Airing>? = null
        var rules: Array<Rule>? = null
        var group: SearchGroup? = null
        // A cleared bit marks a property read from JSON; properties left set take their constructor defaults.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for airings throws instead of being stored; a repeated
                    // key overwrites the earlier array and leaves the bit cleared.
                    airings = airingsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("airings", "airings", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    rules = rulesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rules", "rules", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    // Unlike airings and rules, a null group is accepted as is.
                    group = groupAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: airings and rules present, group absent gives -1 & ~1 & ~2 = ~3, not ~7, so the
        // reflective path runs with bit 0x4 still set to default group.
        if (mask == 0x7.inv()) {
            // All three bits cleared means airings and rules were assigned non-null values, so
            // these casts hold.
            return SearchGroupInfo(airings as Array<Airing>, rules as Array<Rule>, group)
        }
        // Some properties are absent: use the synthetic constructor that fills in defaults from the mask.
        val localConstructor = constructorRef ?: SearchGroupInfo::class.java.getDeclaredConstructor(
                Array<Airing>::class.java, Array<Rule>::class.java, SearchGroup::class.java, Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // The mask tells the constructor which arguments to replace with defaults; the trailing
        // null fills the marker parameter.
        return localConstructor.newInstance(airings, rules, group, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: SearchGroupInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("airings")
        airingsAdapter.toJson(writer, value.airings)
        writer.name("rules")
        rulesAdapter.toJson(writer, value.rules)
        writer.name("group")
        groupAdapter.toJson(writer, value.group)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SearchGroupInfo)"
    }
}
