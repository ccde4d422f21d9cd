package com.pelnolin.allen.study.champ

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.pelnolin.allen.study.champ.stub.BackendStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity under Robolectric (the app's host here) with the backend
 * stand-in up, lets it settle, writes target/screenshot.png and prints the texts on screen.
 * Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    init {
        BackendStub.start()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        app.mainClock.advanceTimeBy(SETTLE_MILLIS)
        app.waitForIdle()
        val root = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        app.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::printTexts)
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.children.forEach(::printTexts)
    }

    private companion object {
        const val SETTLE_MILLIS = 3_000L
    }
}
