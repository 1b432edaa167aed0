package io.mpv

/**
 * An mpv error code (MPVLib.MPV_ERROR_*): 0 is success, every error is negative.
 */
data class ErrorCode(val code: Int) {
    companion object {
        val SUCCESS = ErrorCode(0)

        fun fromCode(code: Int) = ErrorCode(code)
    }
}
