/*
 * Keeps one shared ObjectFactory and the calls that reach outside the SDK: the payments app's
 * content provider and the one-click restriction setting.
 */
package factory

import android.net.Uri
import appcomm.AppCommRequests
import core.ConfigSettings
import logging.Logger
import utils.AppChecks

object SdkDependencies {
    private const val TAG = "SdkDependencies"
    private val objectFactory = ObjectFactory()

    fun objectFactory() = objectFactory

    /**
     * Asks the payments app; the callback gets its answer, or null on any failure
     */
    fun execute(objectFactory: ObjectFactory, request: AppCommRequests, callback: ContinuationCallback) {
        val answer = try {
            ObjectFactory.context.contentResolver.call(
                Uri.parse("content://${AppChecks.getPpePackage(objectFactory)}.appcomm"),
                request.method, request.arg, request.extras
            )?.getString("result")
        } catch (e: Exception) {
            Logger.log(TAG, "app comm failed: $e")
            null
        }
        callback.onResult(answer)
    }

    fun isOneClickRestricted(objectFactory: ObjectFactory) =
        objectFactory.get(ConfigSettings::class.java).settings.preferences()
            .getBoolean("one_click_pay_is_restricted", false)
}
