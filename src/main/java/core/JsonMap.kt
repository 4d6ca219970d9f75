/*
 * Wraps a JSONObject read and written key by key; subclasses are built through ObjectFactory, so
 * fromJsonString can fill any of them.
 */
package core

import factory.ObjectFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A JSON object read and written by key
 */
open class JsonMap(val objectFactory: ObjectFactory) {
    private val json = JSONObject()

    /**
     * An absent key and a JSON null both read as null.
     */
    operator fun get(key: String): Any? = json.opt(key).takeIf { it != JSONObject.NULL }

    fun put(key: String, value: Any?) {
        json.put(key, value)
    }

    override fun toString() = json.toString()

    companion object {
        // A null or unparsable string gives an empty map; only top-level keys are copied, so
        // nested objects stay JSONObject.
        fun <T : JsonMap> fromJsonString(json: String?, objectFactory: ObjectFactory, cls: Class<T>): T {
            val map = objectFactory.get(cls)
            val source = try {
                JSONObject(json ?: "")
            } catch (e: JSONException) {
                JSONObject()
            }
            source.keys().forEach { map.put(it, source.get(it)) }
            return map
        }

        fun get(array: JSONArray, index: Int): Any? = array.opt(index)
    }
}
