// Stand-in for Android's PDF renderer, whose native part does not run under Robolectric: a
// Robolectric shadow of android.graphics.pdf.PdfDocument that keeps the text drawn on each page
// and writes it as a small real PDF (Helvetica, WinAnsi). Registered in robolectric.properties.
package host

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Text(val x: Float, val y: Float, val size: Float, val value: String)

    private class TextCanvas : Canvas() {
        val texts = mutableListOf<Text>()

        /**
         * Only this drawText overload is kept, with its position and size; paint colour, typeface
         * and every other drawing call are lost, whereas Android renders them all into the page.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += Text(x, y, paint.textSize, text)
        }
    }

    private class Page(val width: Int, val height: Int, val texts: List<Text>)

    private val pages = mutableListOf<Page>()

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(TextCanvas(), pageInfo)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += Page(page.info.pageWidth, page.info.pageHeight, (page.canvas as TextCanvas).texts)
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        val charset = Charset.forName("windows-1252")
        fun put(text: String) = pdf.write(text.toByteArray(charset))
        fun obj(body: String) {
            offsets += pdf.size()
            put("${offsets.size} 0 obj\n$body\nendobj\n")
        }
        put("%PDF-1.4\n")
        val kids = pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEach { page ->
            val content = page.texts.joinToString("") { text ->
                val escaped = text.value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${text.size} Tf ${text.x} ${page.height - text.y} Td ($escaped) Tj ET\n"
            }
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${offsets.size + 2} 0 R >>")
            obj("<< /Length ${content.toByteArray(charset).size} >>\nstream\n${content}endstream")
        }
        val xref = pdf.size()
        put("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { put("%010d 00000 n \n".format(it)) }
        put("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toByteArray())
    }

    /**
     * Empty here, whereas Android's close throws while a page is unfinished and frees the native
     * document.
     */
    @Implementation
    protected fun close() {
    }
}
