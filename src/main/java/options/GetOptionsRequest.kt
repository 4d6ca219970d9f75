/*
 * The JSON body of an options request, filled key by key.
 */
package options

import core.JsonMap
import factory.ObjectFactory

class GetOptionsRequest(objectFactory: ObjectFactory) : JsonMap(objectFactory)
