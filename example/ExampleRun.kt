// The host's part of the example: a Robolectric run with both stand-ins from stubs/ that opens the
// merchant screen, grants consent on the payments app, unlinks and closes the screen.
// Run it with: mvn test -Dtest=ExampleRun
package example

import android.content.Context
import android.content.Intent
import android.os.Looper
import core.ConfigSettings
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubPpeApp
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val server = StubServer()
        // Written before the screen calls ObjectFactory.init, these settings point the SDK at the
        // stub server and stub app; commit makes the write immediate.
        context.getSharedPreferences(ConfigSettings.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("payment_options_base_url", server.url)
            .putString("ppe_package_name", StubPpeApp.PACKAGE).commit()
        // install resets signedInUser to null, so the user must be set after it.
        StubPpeApp.install(context)
        StubPpeApp.server = server
        StubPpeApp.signedInUser = "alice"
        // The key is computed from signedInUser at call time, giving alice's mapping id for this
        // app; that mapping is not yet linked, so the first options reply asks for consent.
        server.instruments[StubPpeApp.mappingId(context.packageName)] = JSONArray()
            .put(JSONObject().put("type", "UPI").put("title", "alice@bank").put("logoUrl", "https://logo/upi")
                .put("isAvailable", true).put("priority", 1))
            .put(JSONObject().put("type", "ONE_CLICK_PAY").put("title", "Wallet").put("logoUrl", "https://logo/w")
                .put("isAvailable", false).put("priority", 2))
        // The flow id matches the one in the intent below, so the server's reply carries this
        // order as responseData.
        server.openFlow("flow-1", 500, "store-1")

        println("step: alice opens the merchant screen")
        val intent = Intent().putExtra("token", "merchant-token").putExtra("flowId", "flow-1")
        val screen = Robolectric.buildActivity(MerchantActivity::class.java, intent).setup()
        val activity = screen.get()
        settle(activity)
        println("step: alice grants consent on the payments app")
        StubPpeApp.consent(activity, granted = true)
        settle(activity)
        println("step: alice unlinks")
        activity.manager.unlinkPhonePe()
        settle(activity)
        println("step: the screen closes")
        screen.destroy()
        server.stop()
    }

    /**
     * Joins the manager's job first and then idles the main looper, so callbacks posted to the
     * main thread, such as the link launch, run before the next step.
     */
    private fun settle(activity: MerchantActivity) {
        runBlocking { activity.manager.job?.join() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
