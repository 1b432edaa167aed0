package com.squareup.moshi.y.a

import com.squareup.moshi.i_2
import d.d.a.b_2
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.element.TypeElement

class a : AbstractProcessor() {
  private val c = i_2::class.java

  /**
   * Returning false claims no annotations, so other processors still see them.
   */
  override fun process(annotations: MutableSet<out TypeElement>?, roundEnv: RoundEnvironment?): Boolean {
    return false
  }


  companion object {
    /**
     * Known Generated annotation classes, keyed by canonical name.
     */
    private val generatedAnnotations = listOf(
            b_2("javax.annotation.processing", "Generated"),
            b_2("javax.annotation", "Generated")
    ).associateBy { it.s() }
  }
}
