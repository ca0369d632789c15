/*
 * Draws each stored line as a fixed-height row built in code. The adapter keeps no copy of the
 * data: the count, the items and the selected index are read from AngConfigManager.configs on
 * every call, so a caller only needs notifyDataSetChanged after that shared state changes. Each
 * row shows the name (remarks, or the address when remarks are empty), address:port, the latest
 * test result coloured by outcome, and a tag for the selected line. All sizes are fractions of the
 * screen in dp.
 */
package com.network.xf72898.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.network.xf72898.util.AngConfigManager
import com.network.xf72898.util.VmessBean

/** Rows for AngConfigManager.configs.vmess; the chosen line gets a light-blue background and a tag. */
class LineAdapter(val activity: BaseActivity) : BaseAdapter() {

    override fun getCount(): Int {
        return AngConfigManager.configs.vmess.size
    }

    override fun getItem(position: Int): Any {
        return AngConfigManager.configs.vmess[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions; they are not stable across changes to the list.
        return position.toLong()
    }

    /** The list is shared, so a changed entry only needs a redraw. */
    fun updateSelectedItem(pos: Int) {
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position) as VmessBean
        val width = activity.screen_width
        val height = activity.screen_height
        // Selection is compared on every draw, so no per-row state needs clearing when the index
        // moves.
        val selected = position == AngConfigManager.configs.index

        val row = FrameLayout(activity)
        // Each row is 10% of the screen height; the offsets below are fractions of that same
        // height, e.g. the name at 1.2% and the address at 5.5%.
        row.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(0.1 * height))
        row.setBackgroundColor(Color.parseColor(if (selected) "#E3F6FC" else "#FFFFFF"))

        // 线路名
        val name = TextView(activity)
        // An empty remarks falls back to the address, so the row is never blank.
        name.text = if (item.remarks != "") item.remarks else item.address
        name.textSize = (0.024 * height).toFloat()
        name.setTextColor(Color.parseColor("#333333"))
        name.typeface = Typeface.DEFAULT_BOLD
        name.gravity = Gravity.CENTER_VERTICAL
        name.setSingleLine(true)
        name.ellipsize = TextUtils.TruncateAt.END
        row.addView(name, activity.params(0.05 * width, 0.012 * height, 0.58 * width, 0.045 * height))

        // 地址:端口
        val address = TextView(activity)
        address.text = item.address + ":" + item.port
        address.textSize = (0.017 * height).toFloat()
        address.setTextColor(Color.parseColor("#999999"))
        address.gravity = Gravity.CENTER_VERTICAL
        address.setSingleLine(true)
        address.ellipsize = TextUtils.TruncateAt.END
        row.addView(address, activity.params(0.05 * width, 0.055 * height, 0.58 * width, 0.035 * height))

        // 测速结果
        val test = TextView(activity)
        val result = item.testResult
        test.text = result
        test.textSize = (0.018 * height).toFloat()
        // Green only for a result ending in "ms" other than "-1ms"; e.g. "120ms" is green, while
        // "-1ms" or any other text is red.
        val ok = result.endsWith("ms") && result != "-1ms"
        test.setTextColor(Color.parseColor(if (ok) "#00D569" else "#FF4444"))
        test.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        // The result spans the full row height from 63% of the width and is right-aligned, so it
        // ends at 83%, before the tag that starts at 85%.
        row.addView(test, activity.params(0.63 * width, 0.0, 0.2 * width, 0.1 * height))

        // 当前线路标记
        if (selected) {
            val tag = TextView(activity)
            tag.text = "当前"
            tag.textSize = (0.015 * height).toFloat()
            tag.setTextColor(Color.parseColor("#FFFFFF"))
            tag.gravity = Gravity.CENTER
            val shape = GradientDrawable()
            shape.setColor(Color.parseColor("#1AC9EE"))
            // Rounded by 1.5% of the screen height in pixels, half the tag's 3% height, which
            // makes pill-shaped ends.
            shape.cornerRadius = activity.dp(0.015 * height).toFloat()
            tag.background = shape
            row.addView(tag, activity.params(0.85 * width, 0.035 * height, 0.11 * width, 0.03 * height))
        }
        return row
    }
}
