/*
 * Opens the drawer's end-side panel whenever the listened view is clicked.
 */
package ru.zenmerel.cardashboard

import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View

internal class DrawerOpenClickListener(private val drawer: DrawerLayout) : View.OnClickListener {
    /**
     * END means right in left-to-right layouts and left in right-to-left ones.
     */
    override fun onClick(view: View?) = drawer.openDrawer(GravityCompat.END)
}
