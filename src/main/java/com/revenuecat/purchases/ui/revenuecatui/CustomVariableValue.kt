/*
 * Typed custom variable values: text, number or Boolean.
 */
package com.revenuecat.purchases.ui.revenuecatui

/**
 * A value that a paywall can insert where its text names a custom variable.
 */
sealed class CustomVariableValue {
    /**
     * In here String names the nested class, hence kotlin.String.
     */
    data class String(val value: kotlin.String) : CustomVariableValue()
    data class Number(val value: Double) : CustomVariableValue()
    data class Boolean(val value: kotlin.Boolean) : CustomVariableValue()
}
