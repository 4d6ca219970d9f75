package payment.options.api

import logging.SdkLogger
import model.SDKContext
import network.UnlinkPaymentOptionsApi
import result.ApiResult
import unlink.UnlinkPaymentOptionsRequest

internal class UnlinkPaymentOptionsCall(
    private val optionManager: com.valdano.intent.sdk.api.ppeOptions.PhonePeOptionManager,
    private val mappingId: String
) {
    suspend fun call(): ApiResult {
        val path = UnlinkPaymentOptionsRequest::class.java
        val objectFactory = optionManager.objectFactory
        val requestBody = objectFactory.get(path)
        requestBody.put("mappingId", mappingId)
        requestBody.put("flowId", optionManager.flowId)
        // The SDK context is stored as its JSON object form, not as the object itself.
        requestBody.put("sdkContext", objectFactory.get(SDKContext::class.java).toJsonObject())

        SdkLogger.debug("APIHelperV2", "unlink payment options api call")

        // No token is passed here, unlike the get-options call; the ApiResult is returned to the
        // caller as is.
        var resultCallback = UnlinkPaymentOptionsApi.execute(objectFactory, requestBody)
        return resultCallback
    }
}
