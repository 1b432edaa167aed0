/*
 * Converts User to and from JSON with Moshi. toJson writes all five fields in a fixed order and
 * writes null for absent optional ones. fromJson reads fields in any order, skips unknown names,
 * and records which fields it saw by clearing bits in a mask. If every field was seen, it calls
 * the primary constructor. Otherwise it calls the Kotlin defaults constructor through reflection,
 * so missing fields take their declared defaults. That constructor is looked up once and cached in
 * a volatile field.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * @suppress
 */
class UserJsonAdapter(
    moshi: Moshi
) : JsonAdapter<User>() {

    /**
     * Each name's index here is the selectName result that the when branches in fromJson match on,
     * so the order must stay in step with them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("avatar", "id", "name",
        "subdomain", "username")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "avatar")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Volatile so a constructor stored by one thread is seen by others; concurrent first calls may
     * each perform the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<User>? = null

    override fun toString(): String = "GeneratedJsonAdapter(User)"

    override fun toJson(writer: JsonWriter, value: User?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("avatar")
        stringAdapter.toJson(writer, value.avatar)
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("subdomain")
        nullableStringAdapter.toJson(writer, value.subdomain)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value.username)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): User? {
        var avatar: String? = null
        var id: String? = null
        var name: String? = null
        var subdomain: String? = null
        var username: String? = null
        // Bit i set means the field at options index i has not been read; all bits start set.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for avatar or name throws rather than falling back to the
                    // empty-string default.
                    avatar = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("avatar",
                        "avatar", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                    mask = mask and 0xfffffffb.toInt()
                }
                3 -> {
                    subdomain = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
                4 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffe0 has the low five bits clear, so equality means every field was present; for
        // example, JSON lacking "id" leaves bit 1 set, giving 0xffffffe2, which takes the
        // reflective path.
        if (mask == 0xffffffe0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return User(
                avatar = avatar!!,
                id = id,
                name = name!!,
                subdomain = subdomain,
                username = username
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The signature is the five String parameters, the int bitmask telling the
                // synthetic constructor which arguments to replace with defaults, and a marker
                // parameter that is passed as null.
                localConstructor = User::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            return localConstructor!!.newInstance(avatar, id, name, subdomain, username, mask, null)
        }
    }
}
