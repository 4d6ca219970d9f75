/*
 * Debug logging that forwards to Logger.log.
 */
package logging

object SdkLogger {
    fun debug(tag: String, msg: String) = Logger.log(tag, msg)
}
