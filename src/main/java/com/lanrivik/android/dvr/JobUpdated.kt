/*
 * Carries a job id and whether that job was deleted.
 */
package com.lanrivik.android.dvr

data class JobUpdated(val id: String, val deleted: Boolean = false)
