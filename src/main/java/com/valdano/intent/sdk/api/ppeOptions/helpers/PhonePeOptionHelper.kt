/*
 * True when any option has type ONE_CLICK_PAY; an empty list gives false.
 */
package com.valdano.intent.sdk.api.ppeOptions.helpers

import com.valdano.intent.sdk.api.ppeOptions.models.PaymentOption

object PhonePeOptionHelper {
    fun isOneClickOptionPresent(options: List<PaymentOption>) = options.any { it.type == "ONE_CLICK_PAY" }
}
