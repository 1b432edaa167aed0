/*
 * Converts Auth to and from a JSON object with the keys authenticated, subscribed, user,
 * subscription and verification, passing each value to a Moshi adapter fetched once in the
 * constructor. fromJson collects values into nullable locals and records in a bit mask whether
 * user and subscription appeared. It then builds Auth directly, or through a constructor found by
 * reflection that fills in defaults; that constructor is cached in constructorRef. toJson writes
 * the five keys in a fixed order.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Auth>() {
  /**
   * selectName returns a key's position in this list and -1 for any other key, so this order must
   * match the branch numbers in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("authenticated", "subscribed", "user", "subscription", "verification")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "authenticated")

  private val userAdapter: JsonAdapter<User?> = moshi.adapter<User?>(User::class.java, emptySet(),
      "user")

  private val subscriptionAdapter: JsonAdapter<Subscription?> =
      moshi.adapter<Subscription?>(Subscription::class.java, emptySet(), "subscription")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "verification")

  @Volatile
  private var constructorRef: Constructor<Auth>? = null

  override fun fromJson(reader: JsonReader): Auth {
    var authenticated: Boolean? = null
    var subscribed: Boolean? = null
    var user: User? = null
    var subscription: Subscription? = null
    var verification: String? = null
    // One bit per parameter with a default value; a bit is cleared once that value was read
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          authenticated = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("authenticated", "authenticated", reader)
        }
        1 -> {
          subscribed = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("subscribed", "subscribed", reader)
        }
        2 -> {
          user = userAdapter.fromJson(reader)
          // This clears bit 2 even when the JSON value is null, so an explicit null gives a null
          // user while an absent key leaves the default.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          subscription = subscriptionAdapter.fromJson(reader)
          // This clears bit 3 on the same terms as user above.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          verification = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("verification", "verification", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With both bits cleared, -1 minus bits 2 and 3 equals 0xfffffff3; if only user was read, the
    // mask is 0xfffffffb and the set bit 3 asks for subscription's default.
    return if (mask0 == 0xfffffff3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      Auth(
          authenticated = authenticated ?: throw Util.missingProperty("authenticated", "authenticated", reader),
          subscribed = subscribed ?: throw Util.missingProperty("subscribed", "subscribed", reader),
          user = user,
          subscription = subscription,
          verification = verification ?: throw Util.missingProperty("verification", "verification", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Auth> = this.constructorRef ?:
          Auth::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, User::class.java, Subscription::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // The mask tells the constructor which parameters take defaults, and the trailing null fills
      // the marker parameter; authenticated, subscribed and verification still throw when absent.
      localConstructor.newInstance(
          authenticated ?: throw Util.missingProperty("authenticated", "authenticated", reader),
          subscribed ?: throw Util.missingProperty("subscribed", "subscribed", reader),
          user,
          subscription,
          verification ?: throw Util.missingProperty("verification", "verification", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Auth?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("authenticated")
    booleanAdapter.toJson(writer, value_.authenticated)
    writer.name("subscribed")
    booleanAdapter.toJson(writer, value_.subscribed)
    writer.name("user")
    userAdapter.toJson(writer, value_.user)
    writer.name("subscription")
    subscriptionAdapter.toJson(writer, value_.subscription)
    writer.name("verification")
    stringAdapter.toJson(writer, value_.verification)
    writer.endObject()
  }

  /**
   * The capacity of 26 is the exact length: 21 characters of prefix, 4 for Auth and 1 closing
   * parenthesis.
   */
  override fun toString(): String = buildString(26) {
    append("GeneratedJsonAdapter(").append("Auth").append(')')
  }
}
