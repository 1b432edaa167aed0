/*
 * Moshi JSON qualifier annotation, kept at runtime and placed on fields.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonQualifier

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class NativeString
