/*
 * One instrument of a reply; a missing isAvailable reads as false.
 */
package responses

import core.JsonMap
import factory.ObjectFactory

class PaymentOptionJson(objectFactory: ObjectFactory) : JsonMap(objectFactory) {
    fun isAvailable() = get("isAvailable") as Boolean? ?: false
}
