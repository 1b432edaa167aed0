/*
 * Converts Group objects to and from JSON with Moshi, mapping twenty capitalized JSON keys onto
 * Group's constructor parameters. Reading walks the object once and matches each key against a
 * fixed option list. It decodes each value with one of the typed sub-adapters built in the
 * constructor, while a bit mask records which tracked parameters actually appeared. When every
 * tracked parameter was seen, Group is built directly. Otherwise Kotlin's synthetic defaults
 * constructor is found by reflection, cached, and given the mask so that absent values take their
 * defaults. Writing emits all twenty keys in the same order.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.ChannelAudience
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import org.bytedeco.javacpp.CharPointer
import java.lang.reflect.Constructor

/**
 * Each distinct value type gets one sub-adapter, resolved from the given Moshi when this adapter
 * is created, so every lookup happens up front.
 */
internal class GroupJsonAdapter(moshi: Moshi) : JsonAdapter<Group>() {
  /**
   * The key order fixes the index that selectName returns, and the when branches in fromJson
   * depend on it, so moving a key shifts every later branch. Matching is exact, so a lowercase key
   * takes the unknown-name path.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ID", "Name", "SeriesID",
      "Summary", "Image", "NumUnwatched", "Categories", "Genres", "FileID", "Favorited",
      "FavoritedAt", "CreatedAt", "WatchedAt", "RecordedAt", "ReleaseDate", "VisibilityMode",
      "UpdatedAt", "NewestFirst", "IgnoreCommercials", "IgnoreInUpNext")

  /**
   * Shared by ID and Name, and fromJson rejects a missing or null value for either; the third
   * argument only labels the property in error messages.
   */
  private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ID")

  /**
   * Shared by SeriesID, Image and ReleaseDate, all of which accept null.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "SeriesID")

  /**
   * The qualifier must sit on the backing field because the initializer reads it back by
   * reflection from this class's field of this exact name. Renaming the field or dropping the
   * annotation changes which CharPointer adapter Moshi supplies.
   */
  @field:NativeString
  private val nullableCharPointerAtNativeStringAdapter: JsonAdapter<CharPointer?> =
      moshi.adapter(CharPointer::class.java,
      Types.getFieldJsonQualifierAnnotations(GroupJsonAdapter::class.java,
      "nullableCharPointerAtNativeStringAdapter"), "SummaryValue")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "NumUnwatched")

  /**
   * Also reused for Genres, and both keep a JSON null as null.
   */
  private val categoriesAdapter: JsonAdapter<Array<String>?> =
      moshi.adapter(Types.arrayOf(String::class.java), emptySet(), "Categories")

  /**
   * Has the same element type as categoriesAdapter but is typed non-null, because FileID rejects
   * an explicit JSON null.
   */
  private val fileIdAdapter: JsonAdapter<Array<String>> =
      moshi.adapter(Types.arrayOf(String::class.java), emptySet(), "FileID")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "Favorited")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "FavoritedAt")

  private val visibilityModeAdapter: JsonAdapter<ChannelAudience?> =
      moshi.adapter(ChannelAudience::class.java, emptySet(), "visibilityMode")

  /**
   * Looked up lazily on the first read that lacks a tracked key. It is volatile so other threads
   * see the cached constructor, and a race only repeats the reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<Group>? = null

  /**
   * A capacity of 27 is the exact length of GeneratedJsonAdapter(Group): 20 + 1 + 5 + 1.
   */
  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Group").append(')')
  }


  /**
   * The zero and false starting values are placeholders; when a tracked key is absent its mask bit
   * stays set and the constructor's own default replaces the placeholder.
   */
  override fun fromJson(reader: JsonReader): Group {
    var iD: String? = null
    var name: String? = null
    var seriesID: String? = null
    var summary: CharPointer? = null
    var image: String? = null
    var numUnwatched: Int = 0
    var categories: Array<String>? = null
    var genres: Array<String>? = null
    var fileID: Array<String>? = null
    var favorited: Boolean = false
    var favoritedAt: Long = 0L
    var createdAt: Long = 0L
    var watchedAt: Long = 0L
    var recordedAt: Long = 0L
    var releaseDate: String? = null
    var visibilityMode: ChannelAudience? = null
    var updatedAt: Long = 0L
    var newestFirst: Boolean = false
    var ignoreCommercials: Boolean = false
    var ignoreInUpNext: Boolean = false
    // All bits start set, and each tracked branch clears the bit at its parameter position in
    // Group's constructor. For example, NumUnwatched is parameter 5, so it clears 0x20.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for any name not listed.
      when (reader.selectName(options)) {
        // An explicit JSON null for ID fails here at once, while a missing ID is caught only after
        // the object ends.
        0 -> iD = idAdapter.fromJson(reader) ?: throw unexpectedNull("ID", "ID", reader)
        1 -> name = idAdapter.fromJson(reader) ?: throw unexpectedNull("Name", "Name", reader)
        2 -> seriesID = stringAdapter.fromJson(reader)
        3 -> summary = nullableCharPointerAtNativeStringAdapter.fromJson(reader)
        4 -> image = stringAdapter.fromJson(reader)
        5 -> {
          numUnwatched = intAdapter.fromJson(reader) ?: throw unexpectedNull("NumUnwatched",
              "NumUnwatched", reader)
          mask0 = mask0 and 0x20.inv()
        }
        // Categories and Genres, like SeriesID, Summary and Image, never touch the mask, so their
        // bits stay set and never decide which constructor path runs.
        6 -> categories = categoriesAdapter.fromJson(reader)
        7 -> genres = categoriesAdapter.fromJson(reader)
        // FileID clears bit 8 (0x100) and rejects an explicit null.
        8 -> {
          fileID = fileIdAdapter.fromJson(reader) ?: throw unexpectedNull("FileID", "FileID",
              reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          favorited = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("Favorited",
              "Favorited", reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          favoritedAt = longAdapter.fromJson(reader) ?: throw unexpectedNull("FavoritedAt",
              "FavoritedAt", reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          createdAt = longAdapter.fromJson(reader) ?: throw unexpectedNull("CreatedAt", "CreatedAt",
              reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          watchedAt = longAdapter.fromJson(reader) ?: throw unexpectedNull("WatchedAt", "WatchedAt",
              reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          recordedAt = longAdapter.fromJson(reader) ?: throw unexpectedNull("RecordedAt",
              "RecordedAt", reader)
          mask0 = mask0 and 0x2000.inv()
        }
        // ReleaseDate accepts null yet still clears bit 14, as VisibilityMode does with bit 15. An
        // explicit null therefore overrides the constructor default, while a missing key keeps the
        // default.
        14 -> {
          releaseDate = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          visibilityMode = visibilityModeAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        16 -> {
          updatedAt = longAdapter.fromJson(reader) ?: throw unexpectedNull("UpdatedAt", "UpdatedAt",
              reader)
          mask0 = mask0 and 0x10000.inv()
        }
        17 -> {
          newestFirst = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("NewestFirst",
              "NewestFirst", reader)
          mask0 = mask0 and 0x20000.inv()
        }
        18 -> {
          ignoreCommercials = booleanAdapter.fromJson(reader) ?: throw unexpectedNull(
              "IgnoreCommercials", "IgnoreCommercials", reader)
          mask0 = mask0 and 0x40000.inv()
        }
        19 -> {
          ignoreInUpNext = booleanAdapter.fromJson(reader) ?: throw unexpectedNull(
              "IgnoreInUpNext", "IgnoreInUpNext", reader)
          mask0 = mask0 and 0x80000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Together with skipName, this drops an unlisted key and its whole value, nested or not,
          // so unknown fields are tolerated.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1048353 is -1 with the thirteen tracked bits cleared: 0x20 and 0x100 through 0x80000, which
    // sum to 0xFFF20 = 1048352. Equality means every tracked key was read, so the plain
    // constructor can run.
    if (mask0 == -1048353) {
      // Reaching this branch means bit 8 was cleared, which happens only after a non-null FileID
      // was read, so the cast cannot meet null.
      @Suppress("UNCHECKED_CAST")
      return Group(
        ID = iD ?: throw missingProperty("ID", "ID", reader),
        Name = name ?: throw missingProperty("Name", "Name", reader),
        SeriesID = seriesID,
        SummaryValue = summary,
        Image = image,
        NumUnwatched = numUnwatched,
        Categories = categories,
        Genres = genres,
        FileID = fileID as Array<String>,
        Favorited = favorited,
        FavoritedAt = favoritedAt,
        CreatedAt = createdAt,
        WatchedAt = watchedAt,
        RecordedAt = recordedAt,
        ReleaseDate = releaseDate,
        visibilityMode = visibilityMode,
        UpdatedAt = updatedAt,
        NewestFirst = newestFirst,
        IgnoreCommercials = ignoreCommercials,
        IgnoreInUpNext = ignoreInUpNext
      )
    } else {
      // The parameter types mirror Group's constructor in order, followed by the Int mask and the
      // marker type that Kotlin adds to the synthetic defaults constructor. Any change to Group's
      // parameter list must be repeated here.
      val localConstructor: Constructor<Group> = this.constructorRef ?:
          Group::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, CharPointer::class.java, String::class.java, Int::class.javaPrimitiveType,
          Array<String>::class.java, Array<String>::class.java, Array<String>::class.java,
          Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          String::class.java, ChannelAudience::class.java, Long::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // A missing ID or Name still throws here. The trailing mask tells the synthetic constructor
      // which arguments to replace with defaults, and the final null fills the marker slot.
      return localConstructor.newInstance(
          iD ?: throw missingProperty("ID", "ID", reader),
          name ?: throw missingProperty("Name", "Name", reader),
          seriesID,
          summary,
          image,
          numUnwatched,
          categories,
          genres,
          fileID,
          favorited,
          favoritedAt,
          createdAt,
          watchedAt,
          recordedAt,
          releaseDate,
          visibilityMode,
          updatedAt,
          newestFirst,
          ignoreCommercials,
          ignoreInUpNext,
          mask0,
          null
      )
    }
  }

  /**
   * A null Group is refused rather than written, so callers that need null support must wrap this
   * adapter with nullSafe. Nullable fields go straight to their sub-adapters, so how a null field
   * appears depends on those adapters and the writer's settings.
   */
  override fun toJson(writer: JsonWriter, value_: Group?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ID")
    idAdapter.toJson(writer, value_.ID)
    writer.name("Name")
    idAdapter.toJson(writer, value_.Name)
    writer.name("SeriesID")
    stringAdapter.toJson(writer, value_.SeriesID)
    writer.name("Summary")
    nullableCharPointerAtNativeStringAdapter.toJson(writer, value_.SummaryValue)
    writer.name("Image")
    stringAdapter.toJson(writer, value_.Image)
    writer.name("NumUnwatched")
    intAdapter.toJson(writer, value_.NumUnwatched)
    writer.name("Categories")
    categoriesAdapter.toJson(writer, value_.Categories)
    writer.name("Genres")
    categoriesAdapter.toJson(writer, value_.Genres)
    writer.name("FileID")
    fileIdAdapter.toJson(writer, value_.FileID)
    writer.name("Favorited")
    booleanAdapter.toJson(writer, value_.Favorited)
    writer.name("FavoritedAt")
    longAdapter.toJson(writer, value_.FavoritedAt)
    writer.name("CreatedAt")
    longAdapter.toJson(writer, value_.CreatedAt)
    writer.name("WatchedAt")
    longAdapter.toJson(writer, value_.WatchedAt)
    writer.name("RecordedAt")
    longAdapter.toJson(writer, value_.RecordedAt)
    writer.name("ReleaseDate")
    stringAdapter.toJson(writer, value_.ReleaseDate)
    writer.name("VisibilityMode")
    visibilityModeAdapter.toJson(writer, value_.visibilityMode)
    writer.name("UpdatedAt")
    longAdapter.toJson(writer, value_.UpdatedAt)
    writer.name("NewestFirst")
    booleanAdapter.toJson(writer, value_.NewestFirst)
    writer.name("IgnoreCommercials")
    booleanAdapter.toJson(writer, value_.IgnoreCommercials)
    writer.name("IgnoreInUpNext")
    booleanAdapter.toJson(writer, value_.IgnoreInUpNext)
    writer.endObject()
  }
}
