/*
 * Keeps a stack of underline start positions so that nested underlines close in last-in, first-out
 * order, with the depth equal to the stack size.
 */
package com.revenuecat.purchases.ui.revenuecatui.composables

import androidx.compose.ui.platform.UriHandler

/**
 * Mutable state used while rendering markdown.
 */
internal class MarkdownState(
    val uriHandler: UriHandler? = null,
) {

    private val underlineStartPositions: MutableList<Int> = mutableListOf()
    val underlineDepth: Int
        get() = underlineStartPositions.size

    fun startUnderline(position: Int) {
        underlineStartPositions.add(position)
    }

    /**
     * An end without a matching start returns null.
     */
    fun endUnderline(): Int? {
        if (underlineStartPositions.isEmpty()) return null

        return underlineStartPositions.removeAt(underlineStartPositions.lastIndex)
    }
}
