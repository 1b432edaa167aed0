/*
 * Pairs a File with a HelpRequestEntity, serialized through a generated Moshi adapter.
 */
package com.lanrivik.android.util

import com.squareup.moshi.JsonClass
import java.io.File

@JsonClass(generateAdapter = true)
data class DiagnosticEntity(val file: File, val entity: HelpRequestEntity)
