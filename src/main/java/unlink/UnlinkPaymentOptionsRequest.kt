/*
 * The JSON body of an unlink request, filled key by key.
 */
package unlink

import core.JsonMap
import factory.ObjectFactory

class UnlinkPaymentOptionsRequest(objectFactory: ObjectFactory) : JsonMap(objectFactory)
