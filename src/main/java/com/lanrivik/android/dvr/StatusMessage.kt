/*
 * Models a status message as either an error or a warning. Each holds text and two color resource
 * ids, which default per kind.
 */
package com.lanrivik.android.dvr

import com.lanrivik.app.R

sealed class StatusMessage {
    abstract val message: String
    abstract val color: Int
    abstract val onColor: Int

    data class Error(
        override val message: String,
        override val color: Int = R.color.error,
        override val onColor: Int = R.color.error_text) : StatusMessage()

    data class Warning(
        override val message: String,
        override val color: Int = R.color.warning,
        override val onColor: Int = R.color.warning_text) : StatusMessage()
}
