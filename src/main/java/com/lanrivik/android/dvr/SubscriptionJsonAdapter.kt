/*
 * Reads and writes a Subscription as a JSON object with snake_case keys. fromJson starts every
 * local at the data class default and overwrites it for each matched key. After the object closes
 * it passes all eight values to the constructor, throwing only if plan or status never appeared.
 * Adapters are reused by type: expires_at and failed_at share one nullable Long adapter, the two
 * timestamps share a non-null one, and plan and status share one String adapter.
 */
package com.lanrivik.android.dvr

class SubscriptionJsonAdapter(
  moshi: com.squareup.moshi.Moshi,
) : com.squareup.moshi.JsonAdapter<Subscription>() {
  private val options: com.squareup.moshi.JsonReader.Options =
      com.squareup.moshi.JsonReader.Options.of("expires_at", "generated_at", "renewed_at",
      "failed_at", "failure_reason", "plan", "status", "subscribed")

  /**
   * Built from the boxed Long type so a JSON null decodes to null instead of failing.
   */
  private val expiresAtAdapter: com.squareup.moshi.JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, kotlin.collections.emptySet(), "expiresAt")

  private val longAdapter: com.squareup.moshi.JsonAdapter<Long> =
      moshi.adapter(Long::class.java, kotlin.collections.emptySet(), "generatedAt")

  private val failureReasonAdapter: com.squareup.moshi.JsonAdapter<String?> =
      moshi.adapter(String::class.java, kotlin.collections.emptySet(), "failureReason")

  private val planAdapter: com.squareup.moshi.JsonAdapter<String> =
      moshi.adapter(String::class.java, kotlin.collections.emptySet(), "plan")

  private val subscribedAdapter: com.squareup.moshi.JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, kotlin.collections.emptySet(), "subscribed")

  override fun fromJson(reader: com.squareup.moshi.JsonReader): Subscription {
    // These starting values must stay equal to the defaults in Subscription, because the
    // constructor call below passes every argument and never falls back to those defaults.
    var expiresAt: Long? = null
    var generatedAt: Long = 0
    var renewedAt: Long = 0
    var failedAt: Long? = null
    var failureReason: String? = null
    var plan: String? = null
    var status: String? = null
    var subscribed: Boolean = false

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> expiresAt = expiresAtAdapter.fromJson(reader)
        // An absent generated_at keeps 0, but an explicit null throws, since this adapter is for
        // the non-nullable long.
        1 -> generatedAt = longAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("generatedAt", "generated_at", reader)
        2 -> renewedAt = longAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("renewedAt", "renewed_at", reader)
        3 -> failedAt = expiresAtAdapter.fromJson(reader)
        4 -> failureReason = failureReasonAdapter.fromJson(reader)
        5 -> plan = planAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("plan", "plan", reader)
        6 -> status = planAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("status", "status", reader)
        // Same rule for subscribed: a missing key means false, a null value is an error.
        7 -> subscribed = subscribedAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("subscribed", "subscribed", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"plan":"p","status":"s"} yields generatedAt 0, renewedAt 0, subscribed false and
    // expiresAt, failedAt and failureReason null.
    return Subscription(
        expiresAt = expiresAt,
        generatedAt = generatedAt,
        renewedAt = renewedAt,
        failedAt = failedAt,
        failureReason = failureReason,
        plan = plan ?: throw
            com.squareup.moshi.internal.Util.missingProperty("plan", "plan", reader),
        status = status ?: throw
            com.squareup.moshi.internal.Util.missingProperty("status", "status", reader),
        subscribed = subscribed
    )
  }

  override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: Subscription?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All eight names are written in this fixed order; null expiresAt, failedAt or failureReason
    // follow the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("expires_at")
    expiresAtAdapter.toJson(writer, value_.expiresAt)
    writer.name("generated_at")
    longAdapter.toJson(writer, value_.generatedAt)
    writer.name("renewed_at")
    longAdapter.toJson(writer, value_.renewedAt)
    writer.name("failed_at")
    expiresAtAdapter.toJson(writer, value_.failedAt)
    writer.name("failure_reason")
    failureReasonAdapter.toJson(writer, value_.failureReason)
    writer.name("plan")
    planAdapter.toJson(writer, value_.plan)
    writer.name("status")
    planAdapter.toJson(writer, value_.status)
    writer.name("subscribed")
    subscribedAdapter.toJson(writer, value_.subscribed)
    writer.endObject()
  }

  /**
   * 34 = 21 for "GeneratedJsonAdapter(" + 12 for "Subscription" + 1 for ")".
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("Subscription").append(')')
  }
}
