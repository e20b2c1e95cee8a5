/*
 * Builds the kit's shared services from one Context. It holds the Context itself, a logger that
 * puts the method name before each message, and a lazily resolved IO dispatcher. Consumers reach
 * the first two through ContextProvider and LoggerProvider.
 */
package pellevan.saykit.device

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The kit's container: a caller hands in the Context, the rest is made here. */
internal class Dependencies(context: Context) : ContextProvider, LoggerProvider {
    /**
     * Wraps the given Context in an already-initialised Lazy, so reading it never runs an
     * initialiser.
     */
    val lazyContext: Lazy<Context> = lazyOf(context)
    override val context: Context
        get() = lazyContext.value
    override val logger: Logger = Logger()
    val coroutineContexts: CoroutineContexts = CoroutineContextsImpl()
}

internal interface ContextProvider {
    val context: Context
}

internal interface LoggerProvider {
    val logger: Logger
}

/** Writes to android.util.Log. */
internal class Logger {
    fun d(tag: String, method: String, message: String) {
        Log.d(tag, "$method: $message")
    }
}

internal interface CoroutineContexts {
    val io: Lazy<CoroutineDispatcher>
}

internal class CoroutineContextsImpl : CoroutineContexts {
    /**
     * Resolved on first read, so Dispatchers.IO is touched only when a caller uses it.
     */
    override val io: Lazy<CoroutineDispatcher> = lazy { Dispatchers.IO }
}
