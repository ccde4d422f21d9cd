/*
 * Entry activity: it shows the splash screen, then hands the extras of the launching intent, and
 * of every later intent, to one AppViewModel before it draws the Compose UI. Each intent passes
 * through handleIncomingIntent. That method forwards an auth code, a target tab and a date, then
 * any shared text or stream URIs, and strips the auth code and the share payload once they are
 * used.
 */
package com.pelnolin.allen.study.champ

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.IntentCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.StudyChampApp
import com.pelnolin.allen.study.champ.ui.theme.StudyChampTheme

class MainActivity : ComponentActivity() {
    /**
     * Built on first use with the application context and held by this activity instance, so each
     * new instance of the activity builds its own.
     */
    private val viewModel by lazy { AppViewModel(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the view model already holds the selection when the UI first
        // composes.
        handleIncomingIntent(intent)
        enableEdgeToEdge()
        setContent { StudyChampTheme { StudyChampApp(viewModel = viewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the intent returned by getIntent, so the extras removed below are removed from
        // the current intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        val targetTab = intent.getStringExtra(EXTRA_TARGET_TAB)
        val selectedDate = intent.getStringExtra(EXTRA_SELECTED_DATE)
        val wechatAuthCode = intent.getStringExtra(EXTRA_WECHAT_AUTH_CODE)
        if (wechatAuthCode != null) {
            viewModel.handleWechatAuthCode(wechatAuthCode)
            // The code works once: it is removed from this intent, so a recreated activity does
            // not send it again.
            intent.removeExtra(EXTRA_WECHAT_AUTH_CODE)
        }
        // Either value may be null and is passed on exactly as read.
        viewModel.applyExternalSelection(tabName = targetTab, dateString = selectedDate)

        // Handle share intents (ACTION_SEND / ACTION_SEND_MULTIPLE)
        handleShareIntent(intent)
    }

    private fun handleShareIntent(intent: Intent) {
        // Any other action skips the share handling, but the clearing below still runs for it.
        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // A missing stream list becomes an empty list.
                val uris =
                    IntentCompat.getParcelableArrayListExtra(
                        intent,
                        Intent.EXTRA_STREAM,
                        Uri::class.java
                    )
                        ?: emptyList()
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                viewModel.handleSharedContent(text, uris)
            }
            Intent.ACTION_SEND -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // The single URI is wrapped in a list, which is empty when no URI is present.
                val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                viewModel.handleSharedContent(text, listOfNotNull(uri))
            }
        }
        // Clear the share action and payload from the intent
        intent.action = null
        // This runs for every intent, including a plain launch, so a later pass over this same
        // intent finds no share payload.
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(Intent.EXTRA_STREAM)
    }

    companion object {
        /**
         * These keys are read by handleIncomingIntent, and an intent built for this activity must
         * use the same strings.
         */
        const val EXTRA_TARGET_TAB = "extra_target_tab"
        const val EXTRA_SELECTED_DATE = "extra_selected_date"
        const val EXTRA_WECHAT_AUTH_CODE = "extra_wechat_auth_code"
    }
}
