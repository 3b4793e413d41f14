/*
 * Runs blocks on the Android main thread by posting them to a Handler bound to the main Looper.
 */
package io.customer.messaginginapp.gist.presentation

import android.os.Handler
import android.os.Looper

class HandlerMainThreadPoster : MainThreadPoster {
    private val handler = Handler(Looper.getMainLooper())

    override fun post(block: () -> Unit) {
        handler.post { block() }
    }
}
