package com.pelnolin.allen.study.champ.state

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.db.AppDatabase
import com.pelnolin.allen.study.champ.db.LocalRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

internal val context: Context get() = ApplicationProvider.getApplicationContext()

/** The activity's own view model (a private lazy property of MainActivity). */
internal val MainActivity.activityViewModel: AppViewModel
    get() = MainActivity::class.java.getDeclaredField("viewModel\$delegate").apply { isAccessible = true }
        .let { (it.get(this) as Lazy<*>).value as AppViewModel }

/**
 * True while the view model has a coroutine running (its restore, the remote refresh, saves).
 * They outlive the activity, so one still running when a test ends would write into the database
 * that the next test closes.
 */
internal val AppViewModel.busy: Boolean
    get() = (AppViewModel::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(this) as CoroutineScope)
        .coroutineContext.job.children.any()

/** Starts each test on a freshly seeded database. */
internal fun freshDatabase() {
    AppDatabase.resetInstanceForTesting()
    context.deleteDatabase("studychamp.db")
}

/** Reads or writes the app's database off the main thread, as Room requires. */
internal fun <T> db(block: LocalRepository.() -> T): T = runBlocking(Dispatchers.IO) { LocalRepository(context).block() }

/** Runs the main looper until [done] holds: background work posts its results back to it. */
internal fun settle(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for the view model")
        Thread.sleep(10)
    }
}

/** The view model as MainActivity builds it, once its launch restore has finished. */
internal fun restoredViewModel(remote: Boolean = false): AppViewModel =
    AppViewModel(context, enableRemoteBootstrap = remote).also { vm ->
        settle { vm.institutions.isNotEmpty() && vm.completions.containsKey(vm.selectedDate.toString()) }
    }
