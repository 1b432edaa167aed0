/*
 * Moshi JSON qualifier, readable at runtime and applied only to fields.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonQualifier

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class RawJson
