// The example merchant screen: starts the SDK, asks for the user's payment options, links when told to
// show the link button, and cleans up when destroyed. Each callback it gets is printed.
package example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.ppeOptions.PhonePeOptionManager
import com.valdano.intent.sdk.api.ppeOptions.contract.PhonePeOptionsCallback
import com.valdano.intent.sdk.api.ppeOptions.models.LinkButtonHideReason
import com.valdano.intent.sdk.api.ppeOptions.models.OptionsResultCode
import com.valdano.intent.sdk.api.ppeOptions.models.PaymentOption
import com.valdano.intent.sdk.api.ppeOptions.models.UnlinkResultCode
import factory.ObjectFactory

class MerchantActivity : AppCompatActivity() {
    /**
     * Set in onCreate; ExampleRun reads it after setup to drive unlinking.
     */
    lateinit var manager: PhonePeOptionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity requires an AppCompat theme; it is set before super.onCreate.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        // init must run before the manager is built, since the SDK reads ObjectFactory.context;
        // the intent extras below are read with !!, so a missing token or flowId throws.
        ObjectFactory.init(this)
        // the token and the flow id come from the merchant's own server
        manager = PhonePeOptionManager(intent.getStringExtra("token")!!, intent.getStringExtra("flowId")!!,
            object : PrintingCallback() {
                // Records the call through super, then starts linking on the UI thread with the
                // activity, not the callback object, as the launching screen.
                override fun showLinkButton() {
                    super.showLinkButton()
                    runOnUiThread { manager.linkPhonePe(this@MerchantActivity) }
                }
            })
        manager.getOptions()
    }

    override fun onDestroy() {
        // cleanup runs before super.onDestroy, so the manager is told to clean up while the
        // activity still exists.
        manager.cleanup()
        super.onDestroy()
    }
}

/**
 * Prints each call it gets and keeps it in calls
 */
open class PrintingCallback : PhonePeOptionsCallback {
    /**
     * Holds only the call names, such as onOptionsReady SUCCESS, without the printed detail; the
     * tests compare these lists.
     */
    val calls = mutableListOf<String>()
    /**
     * The latest list given to onOptionsReady, replaced by null when a call brings none.
     */
    var options: List<PaymentOption>? = null

    private fun print(call: String, detail: Any? = null) {
        println(if (detail == null) call else "$call $detail")
        calls.add(call)
    }

    override fun onOptionsReady(
        resultCode: OptionsResultCode, paymentOptions: List<PaymentOption>?, additionalInfo: String?
    ) {
        options = paymentOptions
        print("onOptionsReady $resultCode", paymentOptions ?: additionalInfo)
    }

    override fun showLinkButton() = print("showLinkButton")
    override fun hideLinkButton(reason: LinkButtonHideReason) = print("hideLinkButton $reason")
    override fun onConsentGiven() = print("onConsentGiven")
    override fun onConsentNotGiven() = print("onConsentNotGiven")
    override fun onUnlinkResult(resultCode: UnlinkResultCode) = print("onUnlinkResult $resultCode")
}
