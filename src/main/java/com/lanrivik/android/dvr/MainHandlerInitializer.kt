/*
 * Supplies a new Handler bound to the calling thread's Looper.
 */
package com.lanrivik.android.dvr

import android.os.Handler

object MainHandlerInitializer: () -> Handler {
    override fun invoke(): Handler = Handler()
}
