/*
 * Receives the options manager's results on the merchant side: the options or a result code with
 * extra text, orders to show or hide the link button, the consent outcome and the unlink outcome.
 */
package com.valdano.intent.sdk.api.ppeOptions.contract

import com.valdano.intent.sdk.api.ppeOptions.models.LinkButtonHideReason
import com.valdano.intent.sdk.api.ppeOptions.models.OptionsResultCode
import com.valdano.intent.sdk.api.ppeOptions.models.PaymentOption
import com.valdano.intent.sdk.api.ppeOptions.models.UnlinkResultCode

interface PhonePeOptionsCallback {
    fun onOptionsReady(resultCode: OptionsResultCode, paymentOptions: List<PaymentOption>?, additionalInfo: String?)
    fun showLinkButton()
    fun hideLinkButton(reason: LinkButtonHideReason)
    fun onConsentGiven()
    fun onConsentNotGiven()
    fun onUnlinkResult(resultCode: UnlinkResultCode)
}
