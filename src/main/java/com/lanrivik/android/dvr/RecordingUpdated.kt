/*
 * Carries a recording id with flags marking deletion or creation.
 */
package com.lanrivik.android.dvr

data class RecordingUpdated(val id: String, val isDeleted: Boolean = false, val isCreated: Boolean = false)
