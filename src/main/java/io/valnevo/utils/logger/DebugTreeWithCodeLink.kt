/*
 * Prefixes each debug log message with a "(File:line): " link to the logging call.
 * createStackElementTag stores the link per thread for log to consume, and without a stored link,
 * log derives it from a new stack trace.
 */
package io.valnevo.utils.logger

import timber.log.Timber

class DebugTreeWithCodeLink : Timber.DebugTree() {
    /**
     * Held per thread so that concurrent loggers keep separate links.
     */
    private val codeLink = ThreadLocal<String?>()

    override fun createStackElementTag(element: StackTraceElement): String? {
        codeLink.set(createCodeLink(element))
        return super.createStackElementTag(element)
    }

    private fun createCodeLink(element: StackTraceElement): String {
        val lineNumber = element.lineNumber
        return if (lineNumber > 0) {
            String.format("(%s:%s): ", element.fileName, lineNumber)
        } else ""
    }

    private fun createCodeLink(stackTrace: Array<StackTraceElement>): String {
        // Throws IllegalStateException when the stack is too short.
        check(stackTrace.size > CALL_STACK_INDEX) { "Synthetic stacktrace didn't have enough elements: are you using proguard?" }
        return createCodeLink(stackTrace[CALL_STACK_INDEX])
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        var codeLink = codeLink.get()
        val msg: String
        if (codeLink == null) { // no code link stored by createStackElementTag: derive it from the stack
            val stackTrace = Throwable().stackTrace
            codeLink = createCodeLink(stackTrace)
            msg = codeLink + message
        } else { // code link stored by createStackElementTag: consume it
            // Cleared so that a later call on this thread doesn't reuse the link.
            this.codeLink.set(null)
            msg = codeLink + message
        }

        super.log(priority, tag, msg, t)
    }

    companion object {
        private const val CALL_STACK_INDEX = 5
    }
}
