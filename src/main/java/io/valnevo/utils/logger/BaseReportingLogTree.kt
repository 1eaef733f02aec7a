/*
 * Supplies Timber trees that always report a throwable with a usable stack trace: when none was
 * logged, a RuntimeException carrying the message is built and its leading logging frames are
 * trimmed so the caller comes first.
 */
package io.valnevo.utils.logger

import timber.log.Timber
import java.util.Arrays

abstract class BaseReportingLogTree : Timber.Tree() {
    internal fun throwableWithStackTrace(message: String?, throwable: Throwable?): Throwable {
        return if (throwable == null) {
            val syntheticThrowable = RuntimeException(message)

            val stackTrace = syntheticThrowable.stackTrace
            var i = 0
            // Frames are skipped only while they come from the top of the trace; the first frame
            // outside these two classes or Timber's package stops the scan.
            while (i < stackTrace.size) {
                val className = stackTrace[i].className
                if (className == ErrorsReportingLogTree::class.java.name
                    || className == BaseReportingLogTree::class.java.name
                    || className.startsWith(Timber::class.java.getPackage().name)
                ) {
                    ++i
                } else {
                    break
                }
            }

            // If every frame matched, the full trace is kept rather than set to an empty one.
            if (i < stackTrace.size) {
                syntheticThrowable.stackTrace =
                    Arrays.copyOfRange(stackTrace, i, stackTrace.size)
            }
            syntheticThrowable
        } else {
            throwable
        }
    }
}
