/*
 * The calling app's package name and the SDK version as JSON; throws before init.
 */
package model

import factory.ObjectFactory
import org.json.JSONObject

class SDKContext {
    fun toJsonObject(): JSONObject = JSONObject()
        .put("packageName", ObjectFactory.context.packageName)
        .put("sdkVersion", SDK_VERSION)

    companion object {
        const val SDK_VERSION = "1.0.0"
    }
}
