/*
 * Base for screens that build their layout in code instead of XML. Sizes are worked out in dp as
 * fractions of the screen, turned into pixels by dp, and placed by params as absolute margins in a
 * FrameLayout. head_bar uses both to draw the shared header bar with a title and back image.
 */
package com.network.xf72898.ui

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf72898.R

open class BaseActivity : Activity() {

    /** Screen width and height in dp; the screens size every view as a fraction of them. */
    val screen_width get() = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
    val screen_height get() = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()

    /**
     * Converts dp to pixels with the display density and truncates; e.g. 10.0 dp at density 2.75
     * gives 27.5, so 27 px.
     */
    fun dp(value: Double): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * Positions a child by left and top margins with a fixed width and height, all in dp; the
     * WRAP_CONTENT values are replaced at once. With the default LEFT gravity the margins count
     * from the top-left corner. With CENTER_HORIZONTAL, a negative left margin shifts the view
     * left of centre, as build_alert does.
     */
    fun params(left: Double, top: Double, width: Double, height: Double, gravity: Int = Gravity.LEFT): FrameLayout.LayoutParams {
        val para = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        para.leftMargin = dp(left)
        para.topMargin = dp(top)
        para.width = dp(width)
        para.height = dp(height)
        para.gravity = gravity
        return para
    }

    /** The blue header of the inner screens: the title, and the back image that calls back. */
    fun head_bar(title: String, back: () -> Unit) {
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))
        val head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1AC9EE"))
        addContentView(head_bg, params(0.0, 0.0, screen_width, screen_height * 0.07))

        val title_tip = TextView(this)
        title_tip.setText(title)
        title_tip.setGravity(Gravity.CENTER)
        title_tip.textSize = (screen_height * 0.025).toFloat()
        title_tip.setTextColor(Color.parseColor("#FFFFFF"))
        title_tip.setSingleLine()
        // The title is inset by one bar height on each side, leaving a square at the left for the
        // back image; e.g. a 800 dp tall screen gives a 56 dp bar, so the title starts 56 dp in
        // and is 112 dp narrower than the screen.
        head_bg.addView(title_tip, params(screen_height * 0.07, 0.0, screen_width - screen_height * 0.14, screen_height * 0.07))

        val back_img = ImageView(this)
        back_img.setImageResource(R.drawable.back)
        back_img.setOnClickListener { back() }
        head_bg.addView(back_img, params(0.0, 0.0, screen_height * 0.07, screen_height * 0.07))
    }
}
