/*
 * Carries one text setting, after, which defaults to "1" when absent.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrashInfo(val after: String = "1")
