package com.lanrivik.android.dvr

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention.RUNTIME

/**
 * Marks JSON properties whose strings are to be interned as they are parsed.
 */
@Retention(RUNTIME)
@JsonQualifier
@Target(AnnotationTarget.FIELD)
annotation class InternedArray
