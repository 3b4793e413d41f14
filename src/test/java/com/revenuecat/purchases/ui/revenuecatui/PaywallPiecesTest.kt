/*
 * Checks pieces used around the RevenueCat paywall: checkpoints on a Purchases instance and its
 * per-instance checkpoints manager. It also covers value equality of PaywallPresenter.Params, the
 * events a paywall view sends to JavaScript, nested underlines in MarkdownState, and
 * HandlerMainThreadPoster. The checkpoint tests plug in a presenter that records its params and
 * completes with a given result. Each checkpoint's result is gathered in order.
 */
package com.revenuecat.purchases.ui.revenuecatui

import android.os.Looper
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.react.ui.events.OnInteractionEvent
import com.revenuecat.purchases.react.ui.events.OnUrlOpenedEvent
import com.revenuecat.purchases.react.ui.events.OnWebCheckoutOpenedEvent
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.CheckpointParams
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.PaywallPresenter
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.PaywallPresenter.Completion.Result
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.checkpoint
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.checkpointsManager
import com.revenuecat.purchases.ui.revenuecatui.checkpoints.paywallPresenter
import com.revenuecat.purchases.ui.revenuecatui.composables.MarkdownState
import io.customer.messaginginapp.gist.presentation.HandlerMainThreadPoster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallPiecesTest {
  private val offering = Offering("premium")
  /**
   * Only "onboarding" maps to an offering, so "settings" has no workflow to present.
   */
  private val purchases = Purchases(mapOf("onboarding" to offering))
  private val results = mutableListOf<Result>()
  private val presented = mutableListOf<PaywallPresenter.Params>()

  /**
   * With null, the throw happens while building complete's argument, so the completion is never
   * called.
   */
  private fun presenter(result: Result?) = object : PaywallPresenter {
    override fun present(params: PaywallPresenter.Params, completion: PaywallPresenter.Completion) {
      presented += params
      completion.complete(result ?: throw PurchasesException(PurchasesError("no view")))
    }
  }

  @Test
  fun checkpointsPresentMatchedWorkflows() {
    // results is read with no looper idling in between, so these callbacks are expected to have
    // run by the time the calls return.
    purchases.checkpoint("settings") { results += it }
    purchases.checkpoint("onboarding") { results += it }
    purchases.paywallPresenter = presenter(Result.NavigatedBack)
    val variables = mapOf("plan" to CustomVariableValue.String("annual"))
    purchases.checkpoint("onboarding", CheckpointParams(variables)) { results += it }
    purchases.paywallPresenter = presenter(null)
    purchases.checkpoint("onboarding") { results += it }
    // No workflow continues; the SDK's own paywall closes unpaid; a presenter's result is passed on;
    // a presenter that fails closes.
    assertEquals(listOf(Result.Continued, Result.Closed, Result.NavigatedBack, Result.Closed), results)
    // presented[0] comes from the call with variables, since the earlier onboarding call had no
    // presenter set.
    assertEquals(PaywallPresenter.Params(offering, "onboarding", variables), presented[0])
    // Once an entitlement is active, onboarding continues without presenting anything.
    purchases.markEntitlementActiveForTesting()
    purchases.checkpoint("onboarding") { results += it }
    assertEquals(Result.Continued, results.last())
    assertEquals(listOf("Continued", "Closed", "NavigatedBack"), listOf(Result.Continued, Result.Closed, Result.NavigatedBack).map { it.toString() })
  }

  @Test
  fun oneCheckpointsManagerPerInstance() {
    assertSame(purchases.checkpointsManager, purchases.checkpointsManager)
    purchases.paywallPresenter = presenter(Result.Continued)
    // A presenter set on one instance does not show on a newly built one.
    assertEquals(null, Purchases().paywallPresenter)
    // Even holding a foreign value in internalCpManagerSlot, the other instance ends up with a
    // manager of its own.
    val other = Purchases().apply { internalCpManagerSlot = "something else" }
    assertNotSame(purchases.checkpointsManager, other.checkpointsManager)
  }

  @Test
  fun paramsCompareByValue() {
    val variables = mapOf("seats" to CustomVariableValue.Number(3.0))
    val params = PaywallPresenter.Params(Offering("pro"), "export", variables)
    val same = PaywallPresenter.Params(Offering("pro"), "export", mapOf("seats" to CustomVariableValue.Number(3.0)))
    // Two separate Offering("pro") objects must compare equal, and equal params must hash alike.
    assertEquals(params to params.hashCode(), same to same.hashCode())
    // A change in the variables alone, or in the checkpoint identifier alone, breaks equality.
    assertNotEquals(params, PaywallPresenter.Params(Offering("pro"), "export", emptyMap()))
    assertNotEquals(params, PaywallPresenter.Params(Offering("pro"), "import", variables))
    assertEquals("Params(offering=Offering(identifier=pro), checkpointIdentifier=export, customVariables={seats=Number(value=3.0)})", params.toString())
  }

  @Test
  fun paywallEventsCarryTheirNamesAndData() {
    val interaction = OnInteractionEvent(1, 7, mapOf("component" to "cta", "position" to mapOf("x" to 2), "tags" to listOf("a", mapOf("b" to true))))
    assertEquals("onInteraction", interaction.getEventName())
    // The int 2 comes back as 2.0, while strings, booleans, and nested lists and maps keep their
    // form.
    assertEquals(mapOf("component" to "cta", "position" to mapOf("x" to 2.0), "tags" to listOf("a", mapOf("b" to true))),
      interaction.getEventData().toHashMap())
    val url = OnUrlOpenedEvent(1, 7, "https://example.test/terms")
    assertEquals("onUrlOpened" to mapOf("url" to "https://example.test/terms"), url.getEventName() to url.getEventData().toHashMap())
    val checkout = OnWebCheckoutOpenedEvent(1, 7)
    assertEquals("onWebCheckoutOpened" to emptyMap<String, Any>(), checkout.getEventName() to checkout.getEventData().toHashMap())
    // Interaction events opt out of coalescing; the other two keep Event's default of true.
    assertEquals(listOf(false, true, true), listOf(interaction, url, checkout).map { it.canCoalesce() })
  }

  @Test
  fun markdownUnderlinesNest() {
    val state = MarkdownState()
    // Each start pushes a position, and endUnderline pops the newest first and gives null once
    // none is open.
    state.startUnderline(1)
    state.startUnderline(4)
    assertEquals(2, state.underlineDepth)
    assertEquals(listOf(4, 1, null), List(3) { state.endUnderline() })
  }

  @Test
  fun mainThreadPosterRunsLater() {
    var ran = 0
    HandlerMainThreadPoster().post { ran++ }
    // post does not run the block at once; it runs only when the main looper is idled.
    assertEquals(0, ran)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, ran)
  }
}
