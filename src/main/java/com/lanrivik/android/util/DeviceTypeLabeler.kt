/*
 * Turns a startup choice into a display label: a chosen channel gives its name, and the default
 * gives Tablet or Phone depending on the device.
 */
package com.lanrivik.android.util

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ui.StartUpSettings

fun StartUpSettings.Either<TvAppInfo>.labelFor() : String {
    return when(this) {
        is StartUpSettings.Either.Channel -> this.value.name
        StartUpSettings.Either.Default -> if (ChannelsApp.isTablet()) "Tablet" else "Phone"
    }
}
