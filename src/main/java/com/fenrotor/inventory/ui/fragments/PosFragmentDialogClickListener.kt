package com.fenrotor.inventory.ui.fragments

import android.content.DialogInterface
import android.widget.EditText

/**
 * Forwards each dialog click to onDialogClick with the captured fields, amount and fragment.
 */
internal class PosFragmentDialogClickListener(
    private val textField: EditText,
    private val amount: Double,
    private val fragment: PosFragment,
    private val otherField: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        onDialogClick(textField, amount, fragment, otherField, di, i)
    }
}
