/*
 * STAND-IN for the device's PDF renderer. Robolectric cannot run PdfRenderer (its constructor ends
 * in NoSuchMethodError), so no certificate image was ever made. These shadows read the file they
 * are given: the page count from the file's page objects, and each page's size from its /MediaBox
 * (one pixel per point, as a device renders at 72 dpi; a page without its own box takes the first
 * box in the file, its page tree's). render draws nothing, so a page shows as the white page its
 * caller prepares. Registered for every test in robolectric.properties.
 */
package com.velbero.csj.evidence

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.roundToInt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class StandInPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    /** Width and height in points of each page, in file order. */
    lateinit var pages: List<Pair<Int, Int>>

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // The stream is not closed: the descriptor stays the renderer's until close.
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format")
        val page = Regex("""/Type\s*/Page(?![A-Za-z])""")
        val box = Regex("""/MediaBox\s*\[\s*(\S+)\s+(\S+)\s+(\S+)\s+(\S+)\s*]""")
        fun size(body: String) = (box.find(body) ?: box.find(text))?.destructured?.let { (x1, y1, x2, y2) ->
            (x2.toDouble() - x1.toDouble()).roundToInt() to (y2.toDouble() - y1.toDouble()).roundToInt()
        } ?: throw IOException("page without a MediaBox")
        pages = Regex("""\d+\s+\d+\s+obj\b(.*?)endobj""", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .map { it.groupValues[1] }
            .filter(page::containsMatchIn)
            .map(::size).toList()
    }

    @Implementation
    fun getPageCount() = pages.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    fun close() = input.close()
}

@Implements(PdfRenderer.Page::class)
class StandInPdfPage {
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<StandInPdfRenderer>(renderer).pages[index]
    }

    @Implementation
    fun getWidth() = size.first

    @Implementation
    fun getHeight() = size.second

    @Implementation
    fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) = Unit

    @Implementation
    fun close() = Unit
}
