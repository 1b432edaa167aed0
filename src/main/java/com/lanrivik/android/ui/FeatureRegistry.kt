/*
 * Collects features built in a FeatureList receiver lambda into a private list and hands callers a
 * fresh copy of that list on each read.
 */
package com.lanrivik.android.ui

internal class FeatureRegistry {

    private val features: MutableList<Feature> = ArrayList()

    val getFeatures: ArrayList<Feature>
        get() = ArrayList(features)

    fun addFeatures(featuresList: FeatureList.() -> Unit) {
        val featureList = FeatureList()
        featuresList(featureList)
        features.addAll(featureList)
    }
}
