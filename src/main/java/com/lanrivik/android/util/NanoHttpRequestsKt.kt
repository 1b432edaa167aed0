/*
 * Reads a session's request body and parses the JSON text stored under the postData key into an
 * object.
 */
package com.lanrivik.android.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.util.HashMap

internal fun NanoHTTPD.IHTTPSession.parsePostData() : JsonObject? {
    val files = HashMap<String, String>()
    this.parseBody(files)
    return JsonParser.parseString(files["postData"])?.asJsonObject
}
