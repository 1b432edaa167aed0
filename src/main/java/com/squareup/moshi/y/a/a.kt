/*
 * Annotation processor whose process step does no work and returns false, leaving every annotation
 * unclaimed for other processors. It holds the JsonClass class and a map of two Generated
 * annotation class names.
 */
package com.squareup.moshi.y.a

import com.squareup.moshi.JsonClass
import com.squareup.kotlinpoet.ClassName
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.element.TypeElement

class a : AbstractProcessor() {
  private val c = JsonClass::class.java

  override fun process(annotations: MutableSet<out TypeElement>?, roundEnv: RoundEnvironment?): Boolean {
    return false
  }


  companion object {
    /**
     * Known Generated annotation classes, keyed by canonical name.
     */
    private val generatedAnnotations = listOf(
            ClassName("javax.annotation.processing", "Generated"),
            ClassName("javax.annotation", "Generated")
    ).associateBy { it.canonicalName }
  }
}
