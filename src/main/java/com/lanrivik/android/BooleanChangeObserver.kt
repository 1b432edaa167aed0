/*
 * A Boolean property delegate that calls MpvPlayer.toggleStats once for each real change of value;
 * assigning the value it already holds does nothing.
 */
package com.lanrivik.android

import io.mpv.MpvPlayer
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class BooleanChangeObserver(
    private val captured: Boolean,
    initialValue: Boolean
): ObservableProperty<Boolean>(initialValue)
{
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if( oldValue != newValue  )
            MpvPlayer.toggleStats()
    }
}
