/*
 * Wraps one boolean, changed, as an immutable value with data-class equality.
 */
package com.lanrivik.android.ui

data class SideBarEntriesChanged(val changed: Boolean)
