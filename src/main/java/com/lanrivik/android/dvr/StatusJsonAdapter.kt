/*
 * Turns a JSON object into a Status and back with Moshi's streaming reader and writer. fromJson
 * scans keys in any order and keeps each field in a nullable local. It builds Status only after
 * the closing brace, so a missing required key is known only then. Four text fields share one
 * String adapter, username has its own nullable one, and features goes to whichever adapter Moshi
 * supplies for Features.
 */
package com.lanrivik.android.dvr

class StatusJsonAdapter(
  moshi: com.squareup.moshi.Moshi,
) : com.squareup.moshi.JsonAdapter<Status>() {
  /**
   * Order must match the branch indexes in fromJson, since selectName returns a matched key's
   * position; inserting a name shifts every later branch.
   */
  private val options: com.squareup.moshi.JsonReader.Options =
      com.squareup.moshi.JsonReader.Options.of("os", "arch", "version", "subscription", "username",
      "features")

  private val stringAdapter: com.squareup.moshi.JsonAdapter<String> =
      moshi.adapter(String::class.java, kotlin.collections.emptySet(), "os")

  /**
   * Kept apart from stringAdapter only so username may stay null; a JSON null and an absent key
   * both leave it null.
   */
  private val usernameAdapter: com.squareup.moshi.JsonAdapter<String?> =
      moshi.adapter(String::class.java, kotlin.collections.emptySet(), "username")

  private val featuresAdapter: com.squareup.moshi.JsonAdapter<Features> =
      moshi.adapter(Features::class.java, kotlin.collections.emptySet(), "features")

  override fun fromJson(reader: com.squareup.moshi.JsonReader): Status {
    var os: String? = null
    var arch: String? = null
    var version: String? = null
    var subscription: String? = null
    var username: String? = null
    var features: Features? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> os = stringAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("os", "os", reader)
        1 -> arch = stringAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("arch", "arch", reader)
        2 -> version = stringAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("version", "version", reader)
        3 -> subscription = stringAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("subscription", "subscription", reader)
        4 -> username = usernameAdapter.fromJson(reader)
        5 -> features = featuresAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("features", "features", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing required keys are reported here, after the whole object is read, while a key present
    // with a null value was already rejected inside the loop.
    return Status(
        os = os ?: throw com.squareup.moshi.internal.Util.missingProperty("os", "os", reader),
        arch = arch ?: throw com.squareup.moshi.internal.Util.missingProperty("arch", "arch",
            reader),
        version = version ?: throw
            com.squareup.moshi.internal.Util.missingProperty("version", "version", reader),
        subscription = subscription ?: throw
            com.squareup.moshi.internal.Util.missingProperty("subscription", "subscription", reader),
        username = username,
        features = features ?: throw
            com.squareup.moshi.internal.Util.missingProperty("features", "features", reader)
    )
  }

  override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: Status?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("os")
    stringAdapter.toJson(writer, value_.os)
    writer.name("arch")
    stringAdapter.toJson(writer, value_.arch)
    writer.name("version")
    stringAdapter.toJson(writer, value_.version)
    writer.name("subscription")
    stringAdapter.toJson(writer, value_.subscription)
    // If the writer's serializeNulls is off, a null username drops this name too, so the key is
    // absent from the output.
    writer.name("username")
    usernameAdapter.toJson(writer, value_.username)
    writer.name("features")
    featuresAdapter.toJson(writer, value_.features)
    writer.endObject()
  }

  /**
   * Capacity 28 is exactly the length of "GeneratedJsonAdapter(Status)": 21 + 6 + 1.
   */
  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Status").append(')')
  }
}
