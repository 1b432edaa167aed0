/*
 * Reads and writes DiagnosticEntity as a JSON object with "file" and "entity" keys, passing each
 * value to an adapter taken from the given Moshi instance.
 */
package com.lanrivik.android.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.File

class DiagnosticEntityJsonAdapter(
        moshi: Moshi
) : JsonAdapter<DiagnosticEntity>() {
  /**
   * Index order matters: selectName returns 0 for "file" and 1 for "entity", matching the when
   * branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("file", "entity")
  /**
   * The Moshi instance must be able to supply a File adapter; both lookups happen once, at
   * construction.
   */
  private val fileAdapter: JsonAdapter<File> = moshi.adapter<File>(File::class.java, emptySet(), "file")
  private val entityAdapter: JsonAdapter<HelpRequestEntity> = moshi.adapter<HelpRequestEntity>(HelpRequestEntity::class.java, emptySet(), "entity")

  override fun fromJson(reader: JsonReader): DiagnosticEntity {
    var file_: File? = null
    var entity: HelpRequestEntity? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key repeats, the last value wins; unknown keys return -1 and are skipped with their
      // values.
      when (reader.selectName(options)) {
        // An explicit JSON null for either key throws at once instead of being stored.
        0 -> file_ = fileAdapter.fromJson(reader) ?: throw Util.unexpectedNull("file_", "file", reader)
        1 -> entity = entityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("entity", "entity", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the object throws here, after the whole object has been read.
    return DiagnosticEntity(
        file_ ?: throw Util.missingProperty("file_", "file", reader),
        entity ?: throw Util.missingProperty("entity", "entity", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DiagnosticEntity?) {
    // Null values are rejected; nullSafe() wraps the adapter to write JSON null instead.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("file")
    fileAdapter.toJson(writer, value_.file)
    writer.name("entity")
    entityAdapter.toJson(writer, value_.entity)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("DiagnosticEntity").append(')')
  }
}
