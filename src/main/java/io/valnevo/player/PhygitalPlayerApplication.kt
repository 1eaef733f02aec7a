/*
 * Sets up logging, analytics and dependency injection when the process starts, then installs a
 * crash handler that relaunches the kiosk screen. The order in onCreate matters: the file log
 * comes first so the Timber trees can write to it, the component is built with that same log and
 * injects the fields, and only then are the injected fields used.
 */
package io.valnevo.player

import android.app.Application
import android.content.Intent
import io.valnevo.model.ClientIdentifiers
import io.valnevo.network.FileLog
import io.valnevo.player.di.ApplicationComponent
import io.valnevo.utils.logger.ErrorsReportingLogTree
import io.valnevo.utils.logger.LogEntry
import io.valnevo.utils.logger.TreeWithCodeLink
import io.valnevo.utils.signature.Signature
import javax.inject.Inject
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber

class PhygitalPlayerApplication: Application() {
    @Inject
    lateinit var clientIdentifiers: ClientIdentifiers
    @Inject
    lateinit var signature: Signature
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the handler sends
     * uncaught coroutine failures to Timber.
     */
    private val appCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main +
            CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) })

    /**
     * Reading this before onCreate assigns it throws IllegalStateException.
     */
    var applicationComponent: ApplicationComponent by Delegates.notNull()
        protected set

    override fun onCreate() {
        super.onCreate()
        val fileLog = FileLog(this, appCoroutineScope)
        val externalLog: (LogEntry) -> Unit = { entry -> fileLog.write(entry.toString()) }
        Timber.plant(ErrorsReportingLogTree(), TreeWithCodeLink(externalLogger = externalLog, true))
        YMetricaWrapper.initAnalyticsTools(this)
        applicationComponent = ApplicationComponent.builder()
            .bindApplication(this)
            .bindFileLog(fileLog)
            .build()
            .also { it.inject(application = this) }
        // Must follow the inject call, which is what sets clientIdentifiers.
        YMetricaWrapper.initProfileID(clientIdentifiers)
        signature.validSignature()
        // The earlier handler is kept so it still runs after the relaunch is requested.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Timber.e(e,"Uncaught exception, restarting activity")
            // The combined task flags start KioskActivity in a fresh task and drop the old back
            // stack.
            Intent(this, KioskActivity::class.java)
                .apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                .also(::startActivity)
            handler?.uncaughtException(t, e)
        }
    }
}
