/*
 * One payment option for the merchant app; updateAvailability returns a copy with the new flag and
 * leaves this one unchanged.
 */
package com.valdano.intent.sdk.api.ppeOptions.models

data class PaymentOption(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int
) {
    fun updateAvailability(isAvailable: Boolean) = copy(isAvailable = isAvailable)
}
