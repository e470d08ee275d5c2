package com.pelnevex.denverzoomobile

import android.app.Dialog
import android.view.View
import android.widget.PopupWindow

/**
 * Close button of the species pop-up.
 */
class SpeciesPopupCloseListener(private val popupWindow: PopupWindow) : View.OnClickListener {
    override fun onClick(v: View) = popupWindow.dismiss()
}

/**
 * Close button of the attraction dialog.
 */
class AttractionCloseListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) = dialog.dismiss()
}

/**
 * Close button of the shop and dining dialog.
 */
class ShoppingCloseListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) = dialog.dismiss()
}
