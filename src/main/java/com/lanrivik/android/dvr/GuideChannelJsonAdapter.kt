/*
 * Reads and writes a GuideChannel as a JSON object whose keys are listed in options. fromJson maps
 * each key to a slot number and decodes its value with one of three adapters taken from the Moshi
 * instance. It also records in a bit mask which parameters with defaults were present. That mask
 * picks between the primary constructor and a synthetic constructor that fills in defaults; the
 * synthetic one is looked up by reflection and cached in constructorRef. toJson writes all
 * thirteen keys back in one fixed order.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GuideChannelJsonAdapter(moshi: Moshi) : JsonAdapter<GuideChannel>() {
  /**
   * Each name's position here is the slot number selectName returns in fromJson, so this order
   * must match the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ID", "CallSign", "guideCallSign",
      "Name", "Number", "Image", "Station", "Hidden", "Favorite", "HD", "Title", "Description",
      "Art")

  private val nonNullStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      kotlin.collections.emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      kotlin.collections.emptySet(), "guideCallSign")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      kotlin.collections.emptySet(), "hidden")

  @Volatile
  private var constructorRef: Constructor<GuideChannel>? = null

  override fun fromJson(reader: JsonReader): GuideChannel {
    reader.beginObject()
    var id: String? = null
    var tunerCallSign: String? = null
    var guideCallSign: String? = null
    var name: String? = null
    var number: String? = null
    var imageURL: String? = null
    var station: String? = null
    // When a flag key is absent, these false values only fill the argument slot; the bit left set
    // in mask0 makes the synthetic constructor use the class default instead.
    var hidden: Boolean? = false
    var favorite: Boolean? = false
    var hd: Boolean? = false
    var title: String? = null
    var description: String? = null
    var art: String? = null
    // a cleared bit marks a parameter with a default value that was read from the JSON
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nonNullStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "ID",
              reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          tunerCallSign = nonNullStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tunerCallSign", "CallSign", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          guideCallSign = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          name = nonNullStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
              "Name", reader)
          mask0 = mask0 and 0x8.inv()
        }
        // Number and Image clear no bit because they have no default, so bits 0x10 and 0x20 always
        // stay set. A missing Number throws missingProperty at construction, and a missing Image
        // stays null.
        4 -> number = nonNullStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number",
            "Number", reader)
        5 -> imageURL = nullableStringAdapter.fromJson(reader)
        6 -> {
          station = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          hidden = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hidden",
              "Hidden", reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          favorite = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("favorite",
              "Favorite", reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          hd = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hd", "HD", reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          art = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8144 is -1 with bits 0x1 to 0x8 and 0x40 to 0x1000 cleared: 15 + 8128 = 8143, and -1 - 8143
    // = -8144. Only the presence of all eleven defaulted keys produces it.
    if (mask0 == -8144) {
      // every parameter with a default value was read, so the primary constructor is used
      return GuideChannel(
          id = id as String,
          tunerCallSign = tunerCallSign as String,
          guideCallSign = guideCallSign,
          name = name as String,
          number = number ?: throw Util.missingProperty("number", "Number", reader),
          imageURL = imageURL,
          station = station,
          hidden = hidden as Boolean,
          favorite = favorite as Boolean,
          hd = hd as Boolean,
          title = title,
          description = description,
          art = art
      )
    }
    // otherwise the synthetic constructor fills in the defaults for the unset parameters
    val localConstructor: Constructor<GuideChannel> = this.constructorRef
        ?: GuideChannel::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // Example: JSON missing only Hidden leaves bit 0x80 set, so mask0 is -8144 + 128 = -8016 and
    // hidden takes the class default. The trailing null fills the DefaultConstructorMarker slot.
    return localConstructor.newInstance(
        id,
        tunerCallSign,
        guideCallSign,
        name,
        number ?: throw Util.missingProperty("number", "Number", reader),
        imageURL,
        station,
        hidden,
        favorite,
        hd,
        title,
        description,
        art,
        mask0,
        null
    )
  }

  /**
   * A null value throws instead of writing JSON null; wrapping with nullSafe() allows null.
   */
  override fun toJson(writer: JsonWriter, value: GuideChannel?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ID")
    nonNullStringAdapter.toJson(writer, value.id)
    writer.name("CallSign")
    nonNullStringAdapter.toJson(writer, value.tunerCallSign)
    writer.name("guideCallSign")
    nullableStringAdapter.toJson(writer, value.guideCallSign)
    writer.name("Name")
    nonNullStringAdapter.toJson(writer, value.name)
    writer.name("Number")
    nonNullStringAdapter.toJson(writer, value.number)
    writer.name("Image")
    nullableStringAdapter.toJson(writer, value.imageURL)
    writer.name("Station")
    nullableStringAdapter.toJson(writer, value.station)
    writer.name("Hidden")
    booleanAdapter.toJson(writer, value.hidden)
    writer.name("Favorite")
    booleanAdapter.toJson(writer, value.favorite)
    writer.name("HD")
    booleanAdapter.toJson(writer, value.hd)
    writer.name("Title")
    nullableStringAdapter.toJson(writer, value.title)
    writer.name("Description")
    nullableStringAdapter.toJson(writer, value.description)
    writer.name("Art")
    nullableStringAdapter.toJson(writer, value.art)
    writer.endObject()
  }

  /**
   * 34 is the exact length of the built text: 21 + 12 + 1 characters.
   */
  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("GuideChannel").append(')')
  }
}
