/*
 * Builds a get-options request through the option manager's object factory, sets its mappingId,
 * flowId and sdkContext entries, and sends it with the manager's token through GetOptionsApi,
 * returning that call's ApiResult. Because call is a suspend function, it must run inside a
 * coroutine.
 */
package payment.options.api

import com.valdano.intent.sdk.api.ppeOptions.PhonePeOptionManager
import logging.SdkLogger
import model.SDKContext
import network.GetOptionsApi
import options.GetOptionsRequest
import result.ApiResult

internal class GetPaymentOptionsCall(
    private val optionManager: PhonePeOptionManager,
    private val mappingId: String
) {
    suspend fun call(): ApiResult {
        val objectFactory = optionManager.objectFactory
        val token = optionManager.token
        val requestBody = objectFactory.get(GetOptionsRequest::class.java)
        requestBody.put("mappingId", mappingId)
        requestBody.put("flowId", optionManager.flowId)
        requestBody.put("sdkContext", objectFactory.get(SDKContext::class.java).toJsonObject())

        SdkLogger.debug("APIHelperV2", "starting get options api call")

        return GetOptionsApi.execute(objectFactory, token, requestBody)
    }
}
