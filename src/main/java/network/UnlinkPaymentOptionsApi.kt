/*
 * Posts an unlink body to /unlink, with no token header.
 */
package network

import core.JsonMap
import factory.ObjectFactory

object UnlinkPaymentOptionsApi {
    suspend fun execute(objectFactory: ObjectFactory, request: JsonMap) = post(objectFactory, "/unlink", request)
}
