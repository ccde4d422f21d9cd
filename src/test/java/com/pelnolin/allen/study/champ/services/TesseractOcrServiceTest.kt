/*
 * Checks that TesseractOcrService.recognizeText reads printed Chinese and English from images it
 * opens through content URIs. It drops images with no readable text, and labels the text of each
 * kept image with that image's position in the input list. The image helper draws text lines onto
 * a white bitmap, encodes the bitmap as PNG and registers those bytes with Robolectric's content
 * resolver. Native graphics mode makes the drawing and encoding produce real pixels.
 */
package com.pelnolin.allen.study.champ.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TesseractOcrServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun image(name: String, vararg lines: String): Uri {
        // Height is a 100 px margin plus 100 px per line: no lines gives a blank 900×100 image,
        // and two lines give 900×300.
        val bitmap = Bitmap.createBitmap(900, 100 + 100 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 56f }
        // Baselines start at y=120 and step by 100, so two lines sit at 120 and 220, inside the
        // 300 px height.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 120f + 100 * i, paint) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Served like a photo-picker URI: a content URI that the resolver opens afresh each time.
        val uri = Uri.parse("content://media/picker/0/$name")
        // The URI is registered on the application context's resolver, so recognizeText can open
        // it when given only that context.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        return uri
    }

    @Test
    fun readsPrintedChineseAndEnglishLinesAndSkipsBlankImagesKeepingTheirNumbers() = runBlocking {
        val text = TesseractOcrService.recognizeText(
            context,
            listOf(image("1"), image("2", "明天交数学作业", "Read chapter 3 tonight")),
        )
        // The blank first image yields no section, yet the second image keeps its number 2 in the
        // header line, followed by its two lines in drawing order.
        assertEquals("第2张图片\n明天交数学作业\nRead chapter 3 tonight", text)
    }
}
