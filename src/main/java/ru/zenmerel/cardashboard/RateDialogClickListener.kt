/*
 * One shared instance that takes no action, whichever dialog button is clicked.
 */
package ru.zenmerel.cardashboard

import android.content.DialogInterface

internal object RateDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
