/*
 * Content-provider calls to the payments app, carrying the method, argument and extras for
 * SdkDependencies.execute; UserMappingRequest reads ObjectFactory.context, so building it before
 * init throws.
 */
package appcomm

import android.os.Bundle
import factory.ObjectFactory

/**
 * The questions the SDK asks the payments app, as a content provider call
 */
sealed class AppCommRequests(val method: String, val arg: String, val extras: Bundle? = null) {
    class UserMappingRequest(objectFactory: ObjectFactory) :
        AppCommRequests("userMapping", ObjectFactory.context.packageName)

    class AmountCheckRequest(objectFactory: ObjectFactory, subEntityId: String, amountToCheck: Int) :
        AppCommRequests("amountCheck", subEntityId, Bundle().apply { putInt("amount", amountToCheck) })
}
