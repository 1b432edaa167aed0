package com.lanrivik.android.ui

import androidx.fragment.app.FragmentManager
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.util.AppSettings

val featureList: List<WhatsNewItem> = buildWhatsNew {

    addFeatures {
        addFeature {
            this.setFirstValue("")
            this.setSecondValue("Enhanced Library Browsing")
            this.setThirdValue("New Movie and TV Show sections for larger libraries.")
        }

        addFeature {
            this.setFirstValue("")
            this.setSecondValue("Redesigned Show Section")
            this.setThirdValue("Browse episodes of a show by season.")
        }

        addFeature {
            this.setFirstValue("")
            this.setSecondValue("Kids Section")
            this.setThirdValue("Quarantine the kids' content into their own section.")
        }

        addFeature {
            this.setFirstValue("")
            this.setSecondValue("Kids Only Mode")
            this.setThirdValue("Only show content you have approved for kids.")
        }

        addFeature {
            this.setFirstValue("")
            this.setSecondValue("Favorites")
            this.setThirdValue("Mark movies and shows as favorites.")
        }
    }
}

fun FragmentManager.showWhatsNewIfNeeded(): Boolean {
    if (AppSettings.lastShownWhatsNew == "4.0.0") return false

    AppSettings.lastShownWhatsNew = "4.0.0"

    this.beginTransaction().add(if (ChannelsApp.isTv) WhatsNewTvFragment() else WhatsNewFragment(), "whatsnew").commit()

    return true
}

private fun buildWhatsNew(init: WhatsNewBuilder.() -> Unit): ArrayList<WhatsNewItem> {
    val builder = WhatsNewBuilder()
    builder.init()
    return builder.build()
}
