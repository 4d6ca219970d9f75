/*
 * Checks on the payments app, whose package name is read from the settings each time and is empty
 * when unset: whether it is installed and which activities resolve an intent.
 */
package utils

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import core.ConfigSettings
import factory.ObjectFactory

object AppChecks {
    fun getPpePackage(objectFactory: ObjectFactory): String =
        objectFactory.get(ConfigSettings::class.java).settings.preferences()
            .getString("ppe_package_name", "") ?: ""

    fun isInstalled(objectFactory: ObjectFactory) = try {
        // An unknown package throws NameNotFoundException, which gives false.
        ObjectFactory.context.packageManager.getPackageInfo(getPpePackage(objectFactory), 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun canHandle(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        ObjectFactory.context.packageManager.queryIntentActivities(intent, 0)
}
