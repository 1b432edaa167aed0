/*
 * Builds the list of features for the what's-new screen with a small builder DSL. It also adds a
 * FragmentManager extension that shows that screen once, keyed on a marker string stored in
 * AppSettings.
 */
package com.lanrivik.android.ui

import androidx.fragment.app.FragmentManager
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.util.AppSettings

/**
 * A top-level val, so the builder runs once, when the file's properties are first initialised.
 */
val featureList: List<Feature> = buildWhatsNew {

    addFeatures {
        addFeature {
            firstValue = ""
            secondValue = "Enhanced Library Browsing"
            thirdValue = "New Movie and TV Show sections for larger libraries."
        }

        addFeature {
            firstValue = ""
            secondValue = "Redesigned Show Section"
            thirdValue = "Browse episodes of a show by season."
        }

        addFeature {
            firstValue = ""
            secondValue = "Kids Section"
            thirdValue = "Quarantine the kids' content into their own section."
        }

        addFeature {
            firstValue = ""
            secondValue = "Kids Only Mode"
            thirdValue = "Only show content you have approved for kids."
        }

        addFeature {
            firstValue = ""
            secondValue = "Favorites"
            thirdValue = "Mark movies and shows as favorites."
        }
    }
}

fun FragmentManager.showWhatsNewIfNeeded(): Boolean {
    // Returns false, showing nothing, once the stored marker already matches.
    if (AppSettings.lastShownWhatsNew == "4.0.0") return false

    // The marker is saved before the transaction, so a later call returns false even if this
    // fragment is never displayed.
    AppSettings.lastShownWhatsNew = "4.0.0"

    // TV devices get WhatsNewTvFragment and others get WhatsNewFragment. The fragment is added
    // under the tag "whatsnew", and commit schedules the transaction rather than running it
    // immediately.
    this.beginTransaction().add(if (ChannelsApp.isTv) WhatsNewTvFragment() else WhatsNewFragment(), "whatsnew").commit()

    return true
}

/**
 * Runs the lambda with a fresh FeatureRegistry as its receiver, then returns the features it
 * collected.
 */
private fun buildWhatsNew(init: FeatureRegistry.() -> Unit): ArrayList<Feature> {
    val builder = FeatureRegistry()
    builder.init()
    return builder.getFeatures
}
