package com.pelnevex.denverzoomobile

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the tab screens that name their layout and bottom navigation item.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getContentViewId(): Int

    abstract fun getNavigationMenuItemId(): Int
}
