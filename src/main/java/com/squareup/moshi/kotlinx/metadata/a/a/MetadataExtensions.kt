/*
 * Exposes every MetadataExtensions implementation registered as a ServiceLoader provider, loaded
 * through the interface's own class loader on first use of INSTANCES.
 */
package com.squareup.moshi.kotlinx.metadata.a.a

import java.util.ServiceLoader

/**
 * Interface for Kotlin metadata extensions to be discovered through
 * [java.util.ServiceLoader].
 */
interface MetadataExtensions {
  companion object {
    val INSTANCES: List<MetadataExtensions> by lazy {
      ServiceLoader.load(MetadataExtensions::class.java, MetadataExtensions::class.java.classLoader).toList()
              .also {
                // An empty result throws IllegalStateException; since lazy stores no value after a
                // failed initializer, the next access loads again.
                check(it.isNotEmpty()) {
                  "No MetadataExtensions instances found in the classpath. Please ensure that the META-INF/services/ is not stripped from your application and that the Java virtual machine is not running under a security manager"
                }
              }
    }
  }
}
