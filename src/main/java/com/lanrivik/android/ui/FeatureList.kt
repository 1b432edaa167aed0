/*
 * Collects features, each built by running a TextBuilder block and then calling build().
 */
package com.lanrivik.android.ui

class FeatureList internal constructor() : ArrayList<Feature>() {
    fun addFeature(featureBuilder: TextBuilder.() -> Unit) {
        add(TextBuilder().apply(featureBuilder).build())
    }
}
