package com.lanrivik.android.dvr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyPinCodeReadyResponse(

    @Json(name = "server") val server: String,

    @Json(name = "code") val code: String

)
