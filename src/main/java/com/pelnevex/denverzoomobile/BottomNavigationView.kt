/*
 * Extension functions on the Material bottom navigation bar, used by whoever owns the bar. One
 * sets the titles of the first five menu items from locale-aware string resources, in the order
 * home, map, animals, schedule, account. The other walks the bar's item views to switch off
 * shifting and keep every label visible.
 */
package com.pelnevex.denverzoomobile

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode

fun BottomNavigationView.localizeMenu(context: Context) {
    // The menu must hold at least five items, in the order the titles below assume.
    menu.getItem(0).title = LocaleStringHelper.localeStringResource(R.string.title_home, context)

    menu.getItem(1).title = LocaleStringHelper.localeStringResource(R.string.title_map, context)

    menu.getItem(2).title = LocaleStringHelper.localeStringResource(R.string.title_animals, context)

    menu.getItem(3).title = LocaleStringHelper.localeStringResource(R.string.title_schedule, context)

    menu.getItem(4).title = LocaleStringHelper.localeStringResource(R.string.title_my_account, context)
}

fun BottomNavigationView.disableShiftMode() {
    // Assumes the bar's first child is the menu view that holds one item view per menu entry.
    val menuView = getChildAt(0) as BottomNavigationMenuView

    try {
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            // With shifting off and labels forced on, every item shows its label, not only the
            // checked one.
            item.setShifting(false)
            item.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED)
            // set once again checked value, so view will be updated
            item.setChecked(item.itemData?.isChecked == true)
        }
    } catch (e: NoSuchFieldException) {
        Log.e(ContentValues.TAG, "Unable to get shift mode field", e)
    } catch (e: IllegalStateException) {
        Log.e(ContentValues.TAG, "Unable to change value of shift mode", e)
    }

}
