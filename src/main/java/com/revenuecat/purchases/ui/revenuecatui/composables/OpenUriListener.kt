/*
 * Opens the link's destination through the UriHandler when a link is clicked, and logs a warning
 * instead of crashing if the handler rejects the destination with an IllegalArgumentException.
 */
package com.revenuecat.purchases.ui.revenuecatui.composables

import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import com.revenuecat.purchases.ui.revenuecatui.helpers.Logger

private data class OpenUriListener(
    val uriHandler: UriHandler,
    val destination: String,
) : LinkInteractionListener {
    override fun onClick(link: LinkAnnotation) {
        try {
            uriHandler.openUri(destination)
        } catch (ex: IllegalArgumentException) {
            Logger.w("Couldn't open link $destination: ${ex.message}")
        }
    }
}
