package com.network.xf72898.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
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
class ListAdapter(val context: Context) : BaseAdapter() {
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

        // Screen size in dp; every fraction below goes back to pixels through applyDimension.
        val width = (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density).toDouble()
        val height = (context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density).toDouble()

        val viewWrapper = FrameLayout(context)

        val row = FrameLayout(context)
        row.setBackgroundColor(Color.parseColor("#FFFFFF"))
        val row_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        row_param.gravity = Gravity.LEFT
        row_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            context.resources.displayMetrics
        )).toInt()
        row_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            context.resources.displayMetrics
        )).toInt()
        viewWrapper.addView(row, row_param)

        // 名称
        val name = TextView(context)
        name.text = info.getName()
        name.setTextColor(Color.parseColor("#333333"))
        name.gravity = Gravity.CENTER_VERTICAL
        name.textSize = (0.02 * height).toFloat()
        name.setSingleLine()
        val name_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        name_param.gravity = Gravity.LEFT
        name_param.leftMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * width).toFloat(),
            context.resources.displayMetrics
        )).toInt()
        name_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.8 * width).toFloat(),
            context.resources.displayMetrics
        )).toInt()
        name_param.height = row_param.height
        row.addView(name, name_param)

        // 箭头, only for rows that open something
        if (info.getAction() != "") {
            val arrow = TextView(context)
            arrow.text = "›"
            arrow.setTextColor(Color.parseColor("#999999"))
            arrow.gravity = Gravity.CENTER
            arrow.textSize = (0.035 * height).toFloat()
            val arrow_param = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            arrow_param.gravity = Gravity.RIGHT
            arrow_param.rightMargin = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.03 * width).toFloat(),
                context.resources.displayMetrics
            )).toInt()
            arrow_param.width = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.08 * width).toFloat(),
                context.resources.displayMetrics
            )).toInt()
            arrow_param.height = row_param.height
            row.addView(arrow, arrow_param)
        }

        return viewWrapper
    }
}
