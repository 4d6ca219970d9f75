/*
 * Checks the options manager's callbacks, in order, against the stub payments app and stub server
 * under Robolectric. start initialises the SDK and points its settings at the stubs; the run
 * extension clears the record, performs an action, waits for the manager's job and drains the main
 * looper, then returns the calls made. Tests change one setting at a time to steer the manager
 * into each outcome.
 */
package com.valdano.intent.sdk.api.ppeOptions

import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.PhonePeInitException
import core.ConfigSettings
import example.PrintingCallback
import factory.ObjectFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubPpeApp
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PhonePeOptionManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a free port and an
     * empty record.
     */
    private val server = StubServer()
    private val callback = PrintingCallback()
    private val calls = callback.calls

    @Before
    fun start() {
        // install resets signedInUser to null, so alice is set after it.
        ObjectFactory.init(context)
        StubPpeApp.install(context)
        StubPpeApp.signedInUser = "alice"
        StubPpeApp.server = server
        setting("payment_options_base_url", server.url)
        setting("ppe_package_name", StubPpeApp.PACKAGE)
    }

    @After
    fun stop() = server.stop()

    private fun setting(key: String, value: Any) {
        val editor = context.getSharedPreferences(ConfigSettings.PREFERENCES, Context.MODE_PRIVATE).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
    }

    private fun manager(token: String = "token") = PhonePeOptionManager(token, "flow-1", callback)

    /**
     * Joining before idling lets callbacks that the job posts to the main thread arrive before the
     * record is copied.
     */
    private fun PhonePeOptionManager.run(action: PhonePeOptionManager.() -> Unit): List<String> {
        calls.clear()
        action()
        runBlocking { job?.join() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return calls.toList()
    }

    /**
     * The mapping id is built from signedInUser, so this needs alice set; her wallet goes out as
     * unavailable.
     */
    private fun linkAlice() {
        server.linked.add(StubPpeApp.mappingId(context.packageName))
        server.instruments[StubPpeApp.mappingId(context.packageName)] = JSONArray()
            .put(instrument("UPI", "alice@bank", true, 1))
            .put(instrument("ONE_CLICK_PAY", "Wallet", false, 2))
    }

    private fun instrument(type: String, title: String, available: Boolean, priority: Int) = JSONObject()
        .put("type", type).put("title", title).put("logoUrl", "https://logo/$type")
        .put("isAvailable", available).put("priority", priority)

    @Test
    fun getOptionsBeforeConsentShowsLinkButton() {
        // Alice is not linked, so the server answers CONSENT_NOT_GRANTED.
        assertEquals(listOf("showLinkButton"), manager().run { getOptions() })
    }

    @Test
    fun getOptionsOfLinkedUserGivesTheirOptionsWithOneClickAvailable() {
        linkAlice()
        server.openFlow("flow-1", 500, "merchant-store")
        assertEquals(
            listOf("onOptionsReady SUCCESS", "hideLinkButton OPTIONS_READY"), manager().run { getOptions() }
        )
        // The wallet, sent as unavailable, is expected available; the stub app would pass an
        // amount check for the flow's 500, which is within its limit of 10000. With
        // one_click_pay_is_restricted set it is expected unavailable.
        assertEquals(listOf("alice@bank" to true, "Wallet" to true), callback.options!!.map { it.title to it.isAvailable })
        setting("one_click_pay_is_restricted", true)
        manager().run { getOptions() }
        assertEquals(listOf(true, false), callback.options!!.map { it.isAvailable })
    }

    @Test
    fun preChecksFail() {
        // Each change hits a different pre-check: an unknown package, an installed package that is
        // not the stub app, a disabled feature flag, then no active network.
        setting("ppe_package_name", "missing.app")
        assertEquals(listOf("onOptionsReady APP_NOT_INSTALLED"), manager().run { getOptions() })
        setting("ppe_package_name", context.packageName)
        assertEquals(listOf("onOptionsReady OLD_APP"), manager().run { getOptions() })
        setting("ppe_package_name", StubPpeApp.PACKAGE)
        setting("payment_options_is_enabled", false)
        assertEquals(listOf("onOptionsReady FEATURE_NOT_ENABLED"), manager().run { getOptions() })
        setting("payment_options_is_enabled", true)
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals(listOf("onOptionsReady NETWORK_UNAVAILABLE"), manager().run { getOptions() })
    }

    @Test
    fun callsFail() {
        // With nobody signed in the stub provider puts no result, so the app call yields null.
        StubPpeApp.signedInUser = null
        assertEquals(listOf("onOptionsReady APP_COMM_FAILED"), manager().run { getOptions() })
        StubPpeApp.signedInUser = "alice"
        // A blank token makes the stub server answer 401.
        assertEquals(listOf("onOptionsReady INVALID_API_RESPONSE"), manager(token = "").run { getOptions() })
        // With payment_options_api_timeout at 100, a 500 ms server delay is expected to time out.
        setting("payment_options_api_timeout", 100)
        server.delayMs = 500
        assertEquals(listOf("onOptionsReady API_TIME_OUT"), manager().run { getOptions() })
    }

    /**
     * The AppCompat theme is set before setup runs onCreate.
     */
    private fun activity(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        return controller.setup().get()
    }

    @Test
    fun linkWithConsentGivenGivesOptions() {
        val manager = manager()
        // Linking follows a getOptions run, whose consent reply carries the redirect with the
        // mapping id; linkFails expects INVALID_CONSENT_URL without one.
        manager.run { getOptions() }
        linkAlice()
        val activity = activity()
        manager.linkPhonePe(activity)
        assertEquals(
            listOf("onConsentGiven", "onOptionsReady SUCCESS", "hideLinkButton OPTIONS_READY"),
            manager.run { StubPpeApp.consent(activity, granted = true) }
        )
        assertEquals(listOf("alice@bank", "Wallet"), callback.options!!.map { it.title })
    }

    @Test
    fun linkWithConsentRefused() {
        val manager = manager()
        manager.run { getOptions() }
        val activity = activity()
        manager.linkPhonePe(activity)
        assertEquals(listOf("onConsentNotGiven"), manager.run { StubPpeApp.consent(activity, granted = false) })
    }

    @Test
    fun linkFails() {
        val manager = manager()
        val activity = activity()
        assertEquals(listOf("hideLinkButton INVALID_CONSENT_URL"), manager.run { linkPhonePe(activity) })
        manager.run { getOptions() }
        // No consent answer follows this launch, so the next one is expected to report
        // DUPLICATE_INTENT_LAUNCH.
        manager.linkPhonePe(activity)
        assertEquals(
            listOf("onOptionsReady DUPLICATE_INTENT_LAUNCH"), manager.run { linkPhonePe(activity) }
        )
    }

    @Test
    fun unlink() {
        linkAlice()
        val manager = manager()
        // The first unlink removes alice's mapping, so the second gets 404, expected as
        // API_FAILED.
        assertEquals(listOf("onUnlinkResult SUCCESS"), manager.run { unlinkPhonePe() })
        assertEquals("flow-1", server.requests.last().getString("flowId"))
        assertEquals(listOf("onUnlinkResult API_FAILED"), manager.run { unlinkPhonePe() })
    }

    @Test
    fun noCallbackAfterCleanup() {
        // The 300 ms delay keeps the options call in flight when cleanup runs; no callback is
        // expected.
        server.delayMs = 300
        assertEquals(listOf<String>(), manager().run { getOptions(); cleanup() })
    }

    @Test
    fun getOptionsBeforeStartThrows() {
        // appContext is internal, so the test can undo init.
        ObjectFactory.appContext = null
        assertThrows(PhonePeInitException::class.java) { manager().getOptions() }
    }
}
