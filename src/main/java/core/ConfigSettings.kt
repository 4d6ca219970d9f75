/*
 * Opens the SDK's SharedPreferences file through ObjectFactory.context on each call, so reading
 * any setting before init fails with the SDK's init exception.
 */
package core

import android.content.Context
import android.content.SharedPreferences
import factory.ObjectFactory

/**
 * The SDK's settings, kept in its own SharedPreferences file
 */
class ConfigSettings {
    val settings = this

    fun preferences(): SharedPreferences =
        ObjectFactory.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    companion object {
        const val PREFERENCES = "intent_sdk_settings"
    }
}
