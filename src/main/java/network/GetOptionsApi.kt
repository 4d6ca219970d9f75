/*
 * Sends JSON POST requests: GetOptionsApi posts to /options with the merchant token as a header,
 * and post does the work on the IO dispatcher, reading the base URL from settings on each call.
 */
package network

import core.ConfigSettings
import core.JsonMap
import factory.ObjectFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object GetOptionsApi {
    suspend fun execute(objectFactory: ObjectFactory, token: String, request: JsonMap) =
        post(objectFactory, "/options", request, token)
}

/**
 * POSTs the request's JSON to the options server; an IO error gives an unsuccessful response
 */
internal suspend fun post(objectFactory: ObjectFactory, path: String, request: JsonMap, token: String? = null) =
    withContext(Dispatchers.IO) {
        // With no stored base URL the address is only the path, which URL rejects with
        // MalformedURLException, an IOException, giving an unsuccessful response.
        val baseUrl = objectFactory.get(ConfigSettings::class.java).settings.preferences()
            .getString("payment_options_base_url", "")
        try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            token?.let { connection.setRequestProperty("token", it) }
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            val success = connection.responseCode in 200..299
            // A non-2xx reply is read from errorStream, so a 401 with body unauthorized gives that
            // body and success false.
            val body = (if (success) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            ApiResponse(body ?: "", success)
        } catch (e: IOException) {
            ApiResponse("", false)
        }
    }
