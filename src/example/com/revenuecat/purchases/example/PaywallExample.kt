/*
 * Runs the paywall pieces once under Robolectric and prints each outcome. Checkpoints are tried
 * before and after a presenter is set, three view events print their name, tag, data and
 * coalescing, a markdown state gets two underlines opened and three closed, and a block is posted
 * to the main thread, whose looper is then idled.
 */
package com.revenuecat.purchases.example

import android.os.Looper
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.react.ui.events.OnInteractionEvent
import com.revenuecat.purchases.react.ui.events.OnUrlOpenedEvent
import com.revenuecat.purchases.react.ui.events.OnWebCheckoutOpenedEvent
import com.revenuecat.purchases.react.ui.events.PaywallEvent
import com.revenuecat.purchases.ui.revenuecatui.CustomVariableValue
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.CheckpointParams
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.PaywallPresenter
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.checkpoint
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.paywallPresenter
import com.revenuecat.purchases.ui.revenuecatui.composables.MarkdownState
import io.customer.messaginginapp.gist.presentation.HandlerMainThreadPoster
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Shows the paywall and in-app-message library pieces: checkpoints with and without a presenter,
 * the paywall view events, markdown underline state, and a post to the main thread.
 */
@RunWith(RobolectricTestRunner::class)
class PaywallExample {
  @Test
  fun run() {
    // Only "onboarding" and "export" have an offering in this map; "settings" has none.
    val purchases = Purchases(mapOf("onboarding" to Offering("premium"), "export" to Offering("pro")))
    purchases.checkpoint("settings") { println("checkpoint settings (no workflow): $it") }
    purchases.checkpoint("onboarding") { println("checkpoint onboarding (no presenter): $it") }
    // The presenter is set after the first two checkpoints, so only the later ones reach it. It
    // completes with Continued for onboarding and Closed for anything else, such as export.
    purchases.paywallPresenter = object : PaywallPresenter {
      override fun present(params: PaywallPresenter.Params, completion: PaywallPresenter.Completion) {
        println("presenting $params")
        completion.complete(
          if (params.checkpointIdentifier == "onboarding") PaywallPresenter.Completion.Result.Continued
          else PaywallPresenter.Completion.Result.Closed,
        )
      }
    }
    // These custom variables reach the presenter inside its params, which it prints.
    val params = CheckpointParams(mapOf("plan" to CustomVariableValue.String("annual"), "seats" to CustomVariableValue.Number(3.0)))
    purchases.checkpoint("onboarding", params) { println("checkpoint onboarding (presenter): $it") }
    purchases.checkpoint("export") { println("checkpoint export (presenter): $it") }

    // Every event uses surface 1 and view tag 42. The interaction data nests a map and a mixed
    // list, which the converter turns into React Native collections with numbers as doubles.
    val events: List<PaywallEvent<*>> = listOf(
      OnInteractionEvent(1, 42, mapOf("component" to "purchase_button", "position" to mapOf("x" to 12, "y" to 40), "tags" to listOf("cta", 2))),
      OnUrlOpenedEvent(1, 42, "https://example.test/terms"),
      OnWebCheckoutOpenedEvent(1, 42),
    )
    events.forEach { println("event ${it.getEventName()} view ${it.viewTag} ${it.getEventData()} coalesces ${it.canCoalesce()}") }

    val markdown = MarkdownState()
    markdown.startUnderline(0)
    markdown.startUnderline(5)
    println("markdown underline depth ${markdown.underlineDepth}")
    // The third end has no open underline left to match.
    println("markdown ends ${markdown.endUnderline()}, ${markdown.endUnderline()}, unmatched ${markdown.endUnderline()}")

    HandlerMainThreadPoster().post { println("posted block ran on the main thread: ${Looper.myLooper() == Looper.getMainLooper()}") }
    println("posted a block")
    // Idling the main looper runs anything posted to it before the test returns.
    shadowOf(Looper.getMainLooper()).idle()
  }
}
