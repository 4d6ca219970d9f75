/*
 * Builds an unlink request through the option manager's object factory, sets the same mappingId,
 * flowId and sdkContext entries as the get-options call, and sends it through
 * UnlinkPaymentOptionsApi, returning that call's ApiResult.
 */
package payment.options.api

import com.valdano.intent.sdk.api.ppeOptions.PhonePeOptionManager
import logging.SdkLogger
import model.SDKContext
import network.UnlinkPaymentOptionsApi
import result.ApiResult
import unlink.UnlinkPaymentOptionsRequest

internal class UnlinkPaymentOptionsCall(
    private val optionManager: PhonePeOptionManager,
    private val mappingId: String
) {
    suspend fun call(): ApiResult {
        val objectFactory = optionManager.objectFactory
        val requestBody = objectFactory.get(UnlinkPaymentOptionsRequest::class.java)
        requestBody.put("mappingId", mappingId)
        requestBody.put("flowId", optionManager.flowId)
        // The factory that made the request also supplies the SDK context and is passed on to the
        // API call.
        requestBody.put("sdkContext", objectFactory.get(SDKContext::class.java).toJsonObject())

        SdkLogger.debug("APIHelperV2", "unlink payment options api call")

        // No token is passed here, unlike the get-options call.
        return UnlinkPaymentOptionsApi.execute(objectFactory, requestBody)
    }
}
