/*
 * An options reply; responseData re-parses its nested responseData into a new JsonMap, empty when
 * absent.
 */
package responses

import core.JsonMap
import factory.ObjectFactory

class OptionsResponse(objectFactory: ObjectFactory) : JsonMap(objectFactory) {
    var instruments: List<PaymentOptionJson>? = null

    fun responseData(): JsonMap =
        fromJsonString(get("responseData")?.toString(), objectFactory, JsonMap::class.java)
}
