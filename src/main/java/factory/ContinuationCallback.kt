package factory

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ContinuationCallback(private val continuation: Continuation<String?>) {
    private val resumed = AtomicBoolean(false)

    fun onResult(result: String?) {
        if (resumed.compareAndSet(false, true)) continuation.resume(result)
    }
}
