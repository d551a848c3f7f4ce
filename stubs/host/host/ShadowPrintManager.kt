// Stand-in for Android's print spooler, a device service that Robolectric lacks: a Robolectric
// shadow of android.print.PrintManager that takes each print job and keeps its name, as the
// spooler queues it. Registered in robolectric.properties.
package host

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    val jobNames = mutableListOf<String>()

    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobNames += printJobName
        return null
    }
}
