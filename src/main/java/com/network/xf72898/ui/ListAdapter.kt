/*
 * Backs the member center list with the ListItem rows given to setList. Rows are plain
 * FrameLayouts sized from the screen in dp. The adapter only shows the name and whether an action
 * exists; handling the click and the inapp choice is left to the list's owner. Because setList
 * keeps the caller's list, later changes to that list appear on the next notifyDataSetChanged.
 */
package com.network.xf72898.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Rows of the member center list. Each row is a white bar with the item's name on the left and,
 * when the item has an action, a grey "›" on the right.
 */
class ListAdapter(val context: BaseActivity) : BaseAdapter() {
    /**
     * Starts empty, so the list can be shown before setList is called.
     */
    private var mList: ArrayList<ListItem> = ArrayList(0)

    /**
     * Keeps the caller's list itself, not a copy.
     */
    fun setList(list: ArrayList<ListItem>) {
        mList = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any? {
        // Positions come from the list view, within 0 until getCount.
        return mList.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is never reused; every call builds a new row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val info = getItem(position) as ListItem
        val width = context.screen_width
        val height = context.screen_height

        val viewWrapper = FrameLayout(context)
        val row = FrameLayout(context)
        row.setBackgroundColor(Color.parseColor("#FFFFFF"))
        // The white bar gets its exact 7%-of-height size through params inside a wrapper
        // FrameLayout, and the wrapper is what the list receives.
        viewWrapper.addView(row, context.params(0.0, 0.0, width, 0.07 * height))

        // 名称
        val name = TextView(context)
        name.text = info.getName()
        name.setTextColor(Color.parseColor("#333333"))
        name.gravity = Gravity.CENTER_VERTICAL
        name.textSize = (0.02 * height).toFloat()
        name.setSingleLine()
        // The name takes 80% of the width from a 5% inset; the arrow column runs from 89% to 97%.
        row.addView(name, context.params(0.05 * width, 0.0, 0.8 * width, 0.07 * height))

        // 箭头, only for rows that open something
        if (info.getAction() != "") {
            val arrow = TextView(context)
            arrow.text = "›"
            arrow.setTextColor(Color.parseColor("#999999"))
            arrow.gravity = Gravity.CENTER
            arrow.textSize = (0.035 * height).toFloat()
            row.addView(arrow, context.params(0.89 * width, 0.0, 0.08 * width, 0.07 * height))
        }

        return viewWrapper
    }
}
