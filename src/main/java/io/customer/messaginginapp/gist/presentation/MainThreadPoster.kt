/*
 * One-method interface whose implementations run a given block on the main thread.
 */
package io.customer.messaginginapp.gist.presentation

/**
 * Runs blocks on the main thread.
 */
interface MainThreadPoster {
    fun post(block: () -> Unit)
}
