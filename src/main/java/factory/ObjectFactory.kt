/*
 * Builds SDK objects by reflection and holds the application context, which init sets and every
 * context read needs.
 */
package factory

import android.content.Context
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException

class ObjectFactory {
    /**
     * A new instance of cls, given this factory when its constructor takes one
     */
    fun <T> get(cls: Class<T>): T = try {
        // Tries a public constructor taking the factory, then a public no-argument one; every call
        // gives a new instance.
        cls.getConstructor(ObjectFactory::class.java).newInstance(this)
    } catch (e: NoSuchMethodException) {
        cls.getConstructor().newInstance()
    }

    companion object {
        internal var appContext: Context? = null

        val context: Context
            get() = appContext ?: throw PhonePeInitException()

        /**
         * The SDK's start: a merchant app calls it once, before anything else
         */
        @MerchantAPI
        @JvmStatic
        fun init(context: Context) {
            appContext = context.applicationContext
        }
    }
}
