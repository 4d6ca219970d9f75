/*
 * Fetches a user's saved payment options for one merchant flow, lets the user grant consent in an
 * external app, and unlinks options, reporting every outcome through the supplied callback.
 * getOptions runs synchronous pre-checks and then, on an IO coroutine, resolves a user mapping id
 * over app communication and calls the options API under a configurable timeout. The parsed
 * response goes either to a consent path, which stores consentUrl and shows the link button, or to
 * building PaymentOption items. linkPhonePe relies on a consentUrl stored by an earlier
 * getOptions, and a granted consent re-runs getOptions. getOptions and unlinkPhonePe share one job
 * field, and cleanup cancels it and unregisters the launcher.
 */
package com.valdano.intent.sdk.api.ppeOptions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.ppeOptions.contract.PhonePeOptionsCallback
import com.valdano.intent.sdk.api.ppeOptions.helpers.PhonePeOptionHelper
import com.valdano.intent.sdk.api.ppeOptions.models.LinkButtonHideReason
import com.valdano.intent.sdk.api.ppeOptions.models.OptionsResultCode
import com.valdano.intent.sdk.api.ppeOptions.models.PaymentOption
import com.valdano.intent.sdk.api.ppeOptions.models.UnlinkResultCode
import core.ConfigSettings
import core.JsonMap
import network.ApiResponse
import appcomm.AppCommRequests
import factory.ContinuationCallback
import factory.ObjectFactory
import factory.SdkDependencies
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import payment.options.api.GetPaymentOptionsCall
import payment.options.api.UnlinkPaymentOptionsCall
import logging.Logger
import utils.AppChecks
import responses.OptionsResponse
import responses.PaymentOptionJson
import responses.ResponseType
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine

/**
 * The instance is passed into GetPaymentOptionsCall and UnlinkPaymentOptionsCall, and flowId forms
 * part of the activity result registry key, so managers with different flow ids register separate
 * launchers.
 */
class PhonePeOptionManager(
    public val token: String,
    public val flowId: String,
    public val callback: PhonePeOptionsCallback
) {
    @get:JvmSynthetic
    @set:JvmSynthetic
    internal var job: Job? = null

    internal val objectFactory: ObjectFactory = SdkDependencies.objectFactory()
    /**
     * Set just before the consent intent launches and cleared only in onConsentResult; while true,
     * further linkPhonePe calls report DUPLICATE_INTENT_LAUNCH instead of launching again.
     */
    private val launchInProgress = AtomicBoolean(false)
    /**
     * Created on the first linkPhonePe call from that activity's registry, reused by later calls,
     * and released only by cleanup.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Empty until a CONSENT_NOT_GRANTED response arrives; written on the IO coroutine in
     * handleApiResponse and read by linkPhonePe on the caller's thread.
     */
    private var consentUrl: String = ""

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getOptions() {
        Logger.log(TAG, "get options called")
        // The first failing check wins, in this order. For example, with the app missing and no
        // network, only APP_NOT_INSTALLED is reported. hasAppNewEnough comes last because it
        // probes the same package for the options uri.
        val errorCode = when {
            !AppChecks.isInstalled(objectFactory) -> OptionsResultCode.APP_NOT_INSTALLED
            !isFeatureEnabled() -> OptionsResultCode.FEATURE_NOT_ENABLED
            !hasNetworkConnection() -> OptionsResultCode.NETWORK_UNAVAILABLE
            !hasAppNewEnough() -> OptionsResultCode.OLD_APP
            else -> null
        }
        if (errorCode != null) {
            Logger.log(TAG, "pre-checks failed with $errorCode")
            // Pre-check failures are reported synchronously on the caller's thread; no job is
            // started and any earlier job keeps running.
            notifyOptionsReady(errorCode)
            return
        }
        Logger.log(TAG, "pre-checks passed")
        job?.cancel()
        // From here on, every callback is delivered on a Dispatchers.IO thread, not on the main
        // thread.
        job = CoroutineScope(Dispatchers.IO).launch {
            val userMappingId = getUserMappingId()
            // A null or blank mapping id means app communication gave nothing usable, so the API
            // is never called.
            if (userMappingId.isNullOrBlank()) {
                notifyOptionsReady(OptionsResultCode.APP_COMM_FAILED)
                return@launch
            }
            // A null response means the configured timeout elapsed before the call returned.
            val resp = startGetOptionsApiCall(userMappingId)
            resp?.let {
                Logger.log(TAG, "reading response")
                val optionsResp =
                    JsonMap.fromJsonString(
                        resp.body,
                        SdkDependencies.objectFactory(),
                        OptionsResponse::class.java
                    )
                handleApiResponse(optionsResp, resp)
            } ?: run {
                Logger.log(TAG, "api timeout")
                notifyOptionsReady(OptionsResultCode.API_TIME_OUT)
            }
        }
    }

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe(activity: AppCompatActivity) {
        Logger.log(TAG, "link ppe account called with $consentUrl uri")
        // getOptions must have produced a CONSENT_NOT_GRANTED response first. Otherwise consentUrl
        // is empty and the button is hidden rather than launching anything.
        if (consentUrl.isEmpty() || !consentUrl.startsWith(OPTIONS_URI)) {
            callback.hideLinkButton(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }
        val consentUri = Uri.parse(consentUrl)
        val ppePackage = AppChecks.getPpePackage(objectFactory)
        // Setting the package restricts resolution to the ppe app, so no other app can receive the
        // consent uri.
        val intentToTakeConsent = Intent().apply {
            data = consentUri
            `package` = ppePackage
        }
        val handlers = AppChecks.canHandle(objectFactory, intentToTakeConsent)
        // A null or empty handler list means the installed app cannot open this specific consent
        // uri.
        if (handlers == null || handlers.isEmpty()) {
            callback.hideLinkButton(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }
        Logger.log(TAG, "all good in link method")
        if (resultLauncher == null) {
            Logger.log(TAG, "init result launcher")
            // Registering directly on the registry, rather than through registerForActivityResult,
            // works after the activity has started. It also needs a manual unregister, which
            // cleanup does. The key is TAG plus flowId, for example "PhonePeOptionsManager-f1".
            resultLauncher = activity.activityResultRegistry.register(
                "$TAG-$flowId", StartActivityForResult()
            ) {
                onConsentResult(it)
            }
        }
        if (launchInProgress.get()) {
            // a consent launch is already pending
            notifyOptionsReady(OptionsResultCode.DUPLICATE_INTENT_LAUNCH, additionalInfo = consentUrl)
            return
        }
        launchInProgress.set(true)
        Logger.log(TAG, "launching intent to take consent")
        // Non-null here because the block above assigned it if it was missing.
        resultLauncher!!.launch(intentToTakeConsent)
    }

    @MerchantAPI
    fun unlinkPhonePe(coroutineScope: CoroutineScope? = null) {
        Logger.log(TAG, "unlink called")
        job?.cancel()
        // A caller-supplied scope ties the unlink request to that scope's lifetime. Without one, a
        // fresh IO scope is used, which only cleanup or a later request cancels.
        job = (coroutineScope ?: CoroutineScope(Dispatchers.IO)).launch {
            val userMappingId = getUserMappingId()
            if (userMappingId.isNullOrBlank()) {
                sendUnlinkResultCallback(UnlinkResultCode.APP_COMM_FAILED)
                return@launch
            }
            val resp = startUnlinkPaymentOptionsApi(userMappingId)
            resp?.let {
                // success maps to SUCCESS, any other response to API_FAILED, and a null response
                // from the timeout to API_TIME_OUT.
                if (resp.success) {
                    sendUnlinkResultCallback(UnlinkResultCode.SUCCESS)
                } else {
                    sendUnlinkResultCallback(UnlinkResultCode.API_FAILED)
                }
            } ?: run {
                sendUnlinkResultCallback(UnlinkResultCode.API_TIME_OUT)
            }
        }
    }

    @MerchantAPI
    fun cleanup() {
        Logger.log(TAG, "cleanup called")
        // cancel pending coroutine calls
        job?.cancel()
        // unregister activity result launcher
        resultLauncher?.unregister()
        resultLauncher = null
    }

    /**
     * A function to handle consent result
     */
    private fun onConsentResult(result: ActivityResult) {
        // Cleared first so that the getOptions call below, or a new link attempt, is not blocked
        // as a duplicate.
        launchInProgress.set(false)
        Logger.log(TAG, "got result from ppe app")
        if (result.resultCode == Activity.RESULT_OK) {
            callback.onConsentGiven()
            // getting options again after consent is given
            getOptions()
        } else {
            callback.onConsentNotGiven()
        }
    }

    /**
     * A function to get user mapping id
     */
    private suspend fun getUserMappingId(): String? = suspendCoroutine {
        // suspendCoroutine suspends until the continuation handed to ContinuationCallback is
        // resumed, turning the callback-style request into a returned id.
        SdkDependencies.execute(
            objectFactory,
            AppCommRequests.UserMappingRequest(objectFactory),
            ContinuationCallback(it)
        )
    }

    /**
     * A function to make call to options domain
     */
    private suspend fun startGetOptionsApiCall(userMappingId: String): ApiResponse? {
        // The timeout is read from config in milliseconds and defaults to 3000. withTimeoutOrNull
        // returns null on expiry, which getOptions reports as API_TIME_OUT.
        val apiTimeOut = objectFactory.get(ConfigSettings::class.java).settings.preferences()
            .getInt("payment_options_api_timeout", 3000).toLong()
        return withTimeoutOrNull(apiTimeOut) {
            GetPaymentOptionsCall(this@PhonePeOptionManager, userMappingId).call()
        }
    }

    /**
     * A function to make call to unlink domain
     */
    private suspend fun startUnlinkPaymentOptionsApi(userMappingId: String): ApiResponse? {
        // The same timeout scheme as startGetOptionsApiCall, using its own preference key.
        val apiTimeOut = objectFactory.get(ConfigSettings::class.java).settings.preferences()
            .getInt("unlink_payment_options_api_timeout", 3000).toLong()
        return withTimeoutOrNull(apiTimeOut) {
            UnlinkPaymentOptionsCall(this@PhonePeOptionManager, userMappingId).call()
        }
    }

    /**
     * A function to build payment options from the get options response
     */
    private suspend fun buildPaymentOptions(optionsResp: OptionsResponse) {
        Logger.log(TAG, "saved instr type")
        var responseInstruments = optionsResp.instruments
        // When the typed instruments are absent, they are parsed from the raw "instrumentList"
        // array. Entries that are not JSON objects are skipped, and a missing or empty array gives
        // an empty list. The result is stored back on optionsResp, so later reads skip the parse.
        if (responseInstruments == null) {
            val instruments = ArrayList<PaymentOptionJson>()
            val instrumentsJsonArray = optionsResp["instrumentList"] as JSONArray?
            if (instrumentsJsonArray != null && instrumentsJsonArray.length() > 0) {
                for (index in 0 until instrumentsJsonArray.length()) {
                    val instrumentJson = JsonMap.get(instrumentsJsonArray, index) as JSONObject? ?: continue
                    instruments.add(
                        JsonMap.fromJsonString(
                            instrumentJson.toString(),
                            optionsResp.objectFactory,
                            PaymentOptionJson::class.java
                        )
                    )
                }
            }
            optionsResp.instruments = instruments
            responseInstruments = instruments
        }
        val paymentOptions = mutableListOf<PaymentOption>()
        // type, title and logoUrl must be strings and priority a number; a null or differently
        // typed value makes the cast throw. priority is truncated to Int, so 2.0 becomes 2.
        responseInstruments.map {
            paymentOptions.add(
                PaymentOption(
                    type = it["type"] as String,
                    title = it["title"] as String,
                    subTitle = it["subTitle"] as String?,
                    logoUrl = it["logoUrl"] as String,
                    accountId = it["accountId"] as String?,
                    isAvailable = it.isAvailable(),
                    priority = (it["priority"] as Number).toInt()
                )
            )
        }

        val responseData = optionsResp.responseData()
        // All four conditions must hold. For example, amountToCheck 500, subEntityId "s1", a
        // one-click option present and no restriction gives true. A missing amountToCheck becomes
        // 0 and gives false.
        val isAppCommRequired = !SdkDependencies.isOneClickRestricted(objectFactory) &&
                (responseData["amountToCheck"] as Int? ?: 0) > 0 &&
                !(responseData["subEntityId"] as String?).isNullOrBlank() &&
                PhonePeOptionHelper.isOneClickOptionPresent(paymentOptions)

        handleAppComm(isAppCommRequired, optionsResp, paymentOptions)
        // Sent after onOptionsReady, telling the merchant that the link button is no longer needed
        // because options exist.
        callback.hideLinkButton(LinkButtonHideReason.OPTIONS_READY)
    }


    private suspend fun handleAppComm(
        isAppCommRequired: Boolean,
        responseJson: OptionsResponse,
        paymentOptions: List<PaymentOption>
    ) {
        if (!isAppCommRequired) {
            Logger.log(TAG, "app comm not required")
            notifyOptionsReady(OptionsResultCode.SUCCESS, paymentOptions)
        } else {
            Logger.log(TAG, "app comm required")
            val responseData = responseJson.responseData()
            // The "" and 0 defaults are not reached here, since isAppCommRequired already demanded
            // a non-blank subEntityId and a positive amount.
            val subEntityId = responseData["subEntityId"] as String? ?: ""
            val amountToCheck = responseData["amountToCheck"] as Int? ?: 0
            // Suspends until the amount check request completes through ContinuationCallback
            // before the options are sent.
            suspendCoroutine<String?> {
                SdkDependencies.execute(
                    objectFactory,
                    AppCommRequests.AmountCheckRequest(objectFactory, subEntityId, amountToCheck),
                    ContinuationCallback(it)
                )
            }
            val isOcpPayPossible = true
            Logger.log(TAG, "isOcpPayPossible = $isOcpPayPossible")
            val options = mutableListOf<PaymentOption>()
            // Order is preserved and only ONE_CLICK_PAY entries are replaced by
            // updateAvailability(true). For example, [ONE_CLICK_PAY unavailable, UPI] becomes
            // [ONE_CLICK_PAY available, UPI].
            for (option in paymentOptions) {
                if (option.type == "ONE_CLICK_PAY") {
                    // Enabling one click pay option
                    Logger.log(TAG, "update OC option")
                    options.add(option.updateAvailability(true))
                } else options.add(option)
            }
            notifyOptionsReady(OptionsResultCode.SUCCESS, options)
        }
    }

    /**
     * A function to send options result callback from sdk to merchant
     */
    private fun notifyOptionsReady(
        resultCode: OptionsResultCode,
        paymentOptions: List<PaymentOption>? = null,
        additionalInfo: String? = null
    ) {
        // Every options outcome goes through here; paymentOptions is null for every code except
        // SUCCESS.
        Logger.log(
            TAG, "sending options ready callback with code = $resultCode, optionsSize = ${paymentOptions?.size}" +
                    ", additionalInfo = $additionalInfo"
        )
        callback.onOptionsReady(
            resultCode = resultCode,
            paymentOptions = paymentOptions,
            additionalInfo = additionalInfo
        )
    }

    /**
     * A function to send unlink result callback from sdk to merchant
     */
    private fun sendUnlinkResultCallback(unlinkResultCode: UnlinkResultCode) {
        Logger.log(TAG, "sending unlink result with code = $unlinkResultCode")
        callback.onUnlinkResult(resultCode = unlinkResultCode)
    }

    /**
     * A function to handle the response from get options API
     */
    private suspend fun handleApiResponse(optionsResp: OptionsResponse, resp: ApiResponse) {
        // A missing type becomes "". Any type for which fromString throws IllegalArgumentException
        // is treated as ERROR and falls into the else branch.
        val type = optionsResp["type"] as String? ?: ""
        val responseType = try {
            ResponseType.fromString(type)
        } catch (e: IllegalArgumentException) {
            ResponseType.ERROR
        }
        when (responseType) {
            ResponseType.CONSENT_NOT_GRANTED -> {
                Logger.log(TAG, "consent not granted type")
                // Overwritten on every consent response, even an invalid one, so a later
                // linkPhonePe sees the same value and hides the button with INVALID_CONSENT_URL.
                consentUrl = optionsResp["redirectUrl"] as String? ?: ""
                if (consentUrl.isEmpty() || !consentUrl.startsWith(OPTIONS_URI)) {
                    Logger.log(TAG, "invalid consent url")
                    notifyOptionsReady(
                        resultCode = OptionsResultCode.INVALID_API_RESPONSE,
                        additionalInfo = resp.body
                    )
                } else {
                    Logger.log(TAG, "all good in getOptions(consent not given), giving callback to show link button")
                    // invoking the call back showLinkButton once all pre-checks is passed
                    callback.showLinkButton()
                }
            }
            // The saved instruments path ends in onOptionsReady with SUCCESS, followed by
            // hideLinkButton.
            ResponseType.SAVED_INSTRUMENTS -> { buildPaymentOptions(optionsResp) }
            else -> {
                Logger.log(TAG, "unexpected type in response")
                // The raw response body is passed as additionalInfo so the merchant can inspect
                // the unexpected payload.
                notifyOptionsReady(
                    resultCode = OptionsResultCode.INVALID_API_RESPONSE, additionalInfo = resp.body
                )
            }
        }
    }

    /**
     * A function to check that the installed app can handle the options uri
     */
    private fun hasAppNewEnough(): Boolean {
        // Probes whether the ppe package resolves OPTIONS_URI; a build with no handler for it
        // counts as too old.
        val ppePackage = AppChecks.getPpePackage(objectFactory)
        val consentIntent = Intent().apply {
            data = Uri.parse(OPTIONS_URI)
            `package` = ppePackage
        }
        val canHandle = AppChecks.canHandle(objectFactory, consentIntent)
        return (canHandle != null && canHandle.isNotEmpty())
    }

    /**
     * A function to check if feature is enabled
     */
    private fun isFeatureEnabled() =
        objectFactory.get(ConfigSettings::class.java).settings.preferences()
            .getBoolean("payment_options_is_enabled", true)

    /**
     * A function to check for n/w availability
     */
    private fun hasNetworkConnection(): Boolean {
        // A network that is connecting also counts as available; with no active network the null
        // check yields false.
        val connectivity = ObjectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        return connectivity.activeNetworkInfo?.isConnectedOrConnecting == true
    }

    companion object {
        private const val TAG = "PhonePeOptionsManager"
        /**
         * Used both as the required prefix of a consent url and as the uri probed in
         * hasAppNewEnough.
         */
        private const val OPTIONS_URI = "ppe://linkInstruments"
    }
}
