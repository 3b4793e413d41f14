/*
 * Cancellation flag that can be chained to a parent. Cancelling a child leaves the parent running,
 * while a cancelled parent stops every child chained to it.
 */
package com.pritador.linguistic

import java.util.concurrent.atomic.AtomicBoolean

internal class InferenceCancellation(
    private val parent: InferenceCancellation? = null,
) {
    private val cancelled = AtomicBoolean(false)

    fun cancel() {
        cancelled.set(true)
    }

    fun isCancelled(): Boolean = cancelled.get() || (parent?.isCancelled() == true)

    fun check() {
        // The parent is checked first, so cancelling a parent also raises the error in its
        // children.
        parent?.check()
        if (cancelled.get()) throw OfflineInferenceError.cancelled
    }
}
