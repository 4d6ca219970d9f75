// Stand-in for the payments app on the phone: under Robolectric it installs a package that handles
// ppe://linkInstruments and a content provider that answers the SDK's two questions;
// consent() plays the user on its consent screen.
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object StubPpeApp {
    const val PACKAGE = "com.example.payments"
    var signedInUser: String? = null
    var userLimit = 10000
    lateinit var server: StubServer

    fun install(context: Context) {
        signedInUser = null
        val consentScreen = ComponentName(PACKAGE, "$PACKAGE.ConsentActivity")
        val packageManager = shadowOf(context.packageManager)
        packageManager.addActivityIfNotPresent(consentScreen)
        packageManager.addIntentFilterForActivity(consentScreen, IntentFilter().apply { addDataScheme("ppe") })
        Robolectric.setupContentProvider(AppComm::class.java, "$PACKAGE.appcomm")
    }

    /** Answers the consent screen that the SDK started for result; a grant links the mapping on the server */
    fun consent(activity: Activity, granted: Boolean) {
        val shadow = shadowOf(activity)
        val intent = shadow.nextStartedActivityForResult.intent
        if (granted) server.linked.add(intent.data!!.getQueryParameter("mappingId")!!)
        shadow.receiveResult(intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The signed-in user's mapping id for the asking app */
    fun mappingId(callingPackage: String) = "$signedInUser@$callingPackage"

    class AppComm : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            when (method) {
                "userMapping" -> if (signedInUser != null) putString("result", mappingId(arg!!))
                "amountCheck" -> putString("result", (extras!!.getInt("amount") <= userLimit).toString())
            }
        }

        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
