package com.fenrotor.inventory.ui.fragments

import android.content.DialogInterface
import android.widget.EditText

/**
 * Forwards each dialog click to onDialogClick with the captured fields, total and fragment.
 */
internal class PosFragmentDialogClickListener(
    private val etPayment: EditText,
    private val total: Double,
    private val fragment: PosFragment,
    private val etNotes: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        onDialogClick(etPayment, total, fragment, etNotes, dialog, which)
    }
}
