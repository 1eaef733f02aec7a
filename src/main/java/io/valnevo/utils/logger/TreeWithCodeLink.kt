/*
 * Prefixes each message with a "(File:line): " link to the calling code and forwards it to the
 * external logger, and in debug builds also to Timber's default output. createStackElementTag
 * hands the link to log through a per-thread slot; log reads and clears it, and falls back to a
 * fresh stack trace when the slot is empty.
 */
package io.valnevo.utils.logger

import timber.log.Timber

/**
 * Extension of [Timber.DebugTree] with additional reference string with file name and line number
 */
class TreeWithCodeLink(
    private val externalLogger: (LogEntry) -> Unit,
    isDebug: Boolean,
) : Timber.DebugTree() {
    companion object {
        // Index of the calling app frame in a stack trace created inside log()
        private const val CALL_STACK_INDEX = 5
    }

    /**
     * Per thread, so concurrent log calls on different threads cannot pick up each other's link.
     */
    private val codeLink = ThreadLocal<String>()
    private val logRef: (priority: Int, tag: String?, message: String, t: Throwable?) -> Unit

    init {
        // The debug choice is made once here, so log does not branch on it for every call.
        logRef = if (isDebug) {
            { priority: Int, tag: String?, message: String, t: Throwable? ->
                super.log(priority, tag, message, t)
                externalLogger(LogEntry(priority, tag, message, t))
            }
        } else {
            { priority: Int, tag: String?, message: String, t: Throwable? ->
                externalLogger(LogEntry(priority, tag, message, t))
            }
        }
    }

    override fun createStackElementTag(element: StackTraceElement): String? {
        codeLink.set(createCodeLink(element))
        return super.createStackElementTag(element)
    }

    /**
     * Returns an empty prefix when the frame has no positive line number, as for native or
     * unknown-source frames.
     */
    private fun createCodeLink(element: StackTraceElement): String =
        if (element.lineNumber > 0) {
            "(" + element.fileName + ":" + element.lineNumber + "): "
        } else {
            ""
        }

    private fun createCodeLink(stackTrace: Array<StackTraceElement>): String =
        if (stackTrace.size > CALL_STACK_INDEX) {
            createCodeLink(stackTrace[CALL_STACK_INDEX])
        } else {
            throw IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?")
        }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A trace of five or fewer frames has no frame at index 5 and throws instead of logging.
        val actualCodeLink = codeLink.get() ?: createCodeLink(Throwable().stackTrace)
        // Cleared so a later call on this thread does not reuse a stale link.
        codeLink.set(null)
        logRef(priority, tag, actualCodeLink + message, t)
    }
}
