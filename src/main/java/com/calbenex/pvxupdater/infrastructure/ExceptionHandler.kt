/*
 * Handles any uncaught exception by saving it through UpdaterRepository, opening CrashActivity and
 * then ending the process. It relies on Koin for both the repository and the Context.
 */
package com.calbenex.pvxupdater.infrastructure

import android.content.Context
import android.content.Intent
import android.os.Process

import com.calbenex.pvxupdater.domain.repository.UpdaterRepository
import com.calbenex.pvxupdater.ui.CrashActivity

import kotlin.system.exitProcess

import org.koin.core.KoinComponent
import org.koin.core.get

class ExceptionHandler : Thread.UncaughtExceptionHandler, KoinComponent {

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // The error is stored first, and waited for, because nothing after killProcess is
        // guaranteed to run.
        get<UpdaterRepository>().insertNewError(TAG, exception).blockingGet()

        val context: Context = get()
        val intent = Intent(context, CrashActivity::class.java)
        context.startActivity(intent)

        // The activity start is requested before the process is killed; the process is then ended
        // with killProcess and, as a fallback, exitProcess.
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }

    companion object {
        /**
         * Stored with each error so crashes logged here can be told apart from other errors.
         */
        private const val TAG = "EXCEPTION_HANDLER"
    }
}
