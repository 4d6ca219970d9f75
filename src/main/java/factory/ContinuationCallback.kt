/*
 * Resumes a suspended coroutine with a callback's result; this may happen only once, as a second
 * resume throws.
 */
package factory

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ContinuationCallback(private val continuation: Continuation<String?>) {
    fun onResult(result: String?) = continuation.resume(result)
}
