/*
 * Supplies the five slide images to a ViewPager. instantiateItem builds one ImageView for a
 * position, adds it to the container and returns that view as the page's key. isViewFromObject
 * compares by identity, and destroyItem removes the same view.
 */
package com.pelnevex.denverzoomobile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

/**
 * The home slideshow: five full-size slide images.
 */
class ImageAdapter(private val context: Context) : PagerAdapter() {

    private val slides = intArrayOf(R.drawable.slide_1, R.drawable.slide_2, R.drawable.slide_3, R.drawable.slide_4, R.drawable.slide_5)

    override fun getCount(): Int {
        return slides.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // position runs from 0 to 4, the range set by getCount.
        imageView.setImageResource(slides[position])
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
