package com.revenuecat.purchases.ui.revenuecatui.checkpoints

import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.ui.revenuecatui.CustomVariableValue

/**
 * A PaywallPresenter is used to override the paywall the SDK would present by default when checkpoints flows are involved.
 *
 * You can pass custom variables to the paywall to leverage other functionalities
 * such as web billing checkout, text insertion, etc. provided by the RevenueCatUI paywall experience.
 */
interface PaywallPresenter {
    /**
     * Will be called when the SDK must present a paywall.
     *
     * @param params The [Params] necessary to decide which view to show and how to show it.
     * @param completion The [Completion] to be called when the presented View is to be dismissed.
     */
    @Throws(PurchasesException::class)
    public fun present(
        params: Params,
        completion: Completion
    )

    /**
     * Is used to signal completion by the PaywallPresenter.
     */
    public fun interface Completion {
        /**
         * The result the Presenter wants to report to the host app.
         *
         * Continued means that the user completed a purchase or restored their purchases, Closed means that the user canceled the paywall before performing a purchase, Navigated Back means that the user navigating back before performing a purchase.
         */
        sealed class Result {
           /// The presenter/paywall was shown and decided to continue to the host app.
            object Continued : Result() {
                /**
                 * A fixed name replaces the default class-name-and-hash output, so results log
                 * readably.
                 */
                override fun toString() = "Continued"
            }
            /// The presenter/paywall was shown but the host app should not continue.
            object Closed : Result() {
                override fun toString() = "Closed"
            }

            /// The Paywall was closed by the user pressing the back button/performing the back gesture
            object NavigatedBack : Result() {
                override fun toString() = "NavigatedBack"
            }
        }

        /**
         * Called when the presented View is to be dismissed.
         *
         * @param result The [Result] state to decide whether to continue or not to the host app.
         */
        public fun complete(result: Result)
    }

    /**
     * The Params to present a Checkpoints View.
     *
     * @param offering The Offering containing the products.
     * @param checkpointIdentifier The Checkpoint identifier that triggered the PaywallPresenter.
     * @param customVariables A dictionary containing CustomVariablesValues to pass to the view.
     */
    public class Params(
        public val offering: Offering,
        public val checkpointIdentifier: String,
        public val customVariables: Map<String, CustomVariableValue>
    ) {
        /**
         * Params is not a data class, so equality is written out. Two instances are equal when
         * their offering, identifier and custom variables are all equal by value.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Params) return false
            return offering == other.offering &&
                checkpointIdentifier == other.checkpointIdentifier &&
                customVariables == other.customVariables
        }

        /**
         * Combines the same three fields that equals compares, so equal Params hash alike. The
         * factor 31 makes field order count: field hashes 1, 2 and 3 give (1*31+2)*31+3 = 1026.
         */
        override fun hashCode(): Int =
            (offering.hashCode() * 31 + checkpointIdentifier.hashCode()) * 31 + customVariables.hashCode()

        /**
         * Lists every field, including the whole custom variables map, so a logged Params shows
         * every value passed to the view.
         */
        override fun toString(): String =
            "Params(offering=$offering, checkpointIdentifier=$checkpointIdentifier, customVariables=$customVariables)"
    }
}
