package com.pelnevex.denverzoomobile

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode

/**
 * Relabels the five bottom tabs from the chosen locale instead of the menu XML. Assumes exactly
 * five items in home, map, animals, schedule, account order; fewer items makes getItem throw.
 */
fun BottomNavigationView.localizeMenu(context: Context) {
    val menuView = getChildAt(0) as BottomNavigationMenuView
    val item1 = menu.getItem(0)
    item1.title = LocaleStringHelper.localeStringResource(R.string.title_home, context)

    val item2 = menu.getItem(1)
    item2.title = LocaleStringHelper.localeStringResource(R.string.title_map, context)

    val item3 = menu.getItem(2)
    item3.title = LocaleStringHelper.localeStringResource(R.string.title_animals, context)

    val item4 = menu.getItem(3)
    item4.title = LocaleStringHelper.localeStringResource(R.string.title_schedule, context)

    val item5 = menu.getItem(4)
    item5.title = LocaleStringHelper.localeStringResource(R.string.title_my_account, context)
}

/**
 * Forces every item to show its label and stay fixed width, however many items the bar holds.
 */
fun BottomNavigationView.disableShiftMode() {
    val menuView = getChildAt(0) as BottomNavigationMenuView

    try {
        // Child 0 of the bar is the menu view; each of its children is one item view, so a cast
        // failure here is not among the caught exceptions.
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            // Re-applying the checked state makes the item redraw with the new label mode.
            item.setShifting(false)
            item.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED)
            // set once again checked value, so view will be updated
            item.setChecked(item.itemData?.isChecked == true)
        }

        val firstItem = menu.getItem(0)
    } catch (e: NoSuchFieldException) {
        Log.e(ContentValues.TAG, "Unable to get shift mode field", e)
    } catch (e: IllegalStateException) {
        Log.e(ContentValues.TAG, "Unable to change value of shift mode", e)
    }

}
