package com.network.xf72898.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.network.xf72898.R
import com.network.xf72898.util.AngConfigManager

/** Line picker: a blue header with back button and title, then every stored line; a tap chooses it. */
class LineActivity : BaseActivity() {
    private lateinit var head_bg: FrameLayout
    private lateinit var nodeList: ListView
    private lateinit var adapter: LineAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
    }

    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
    }

    fun head_layout() {
        val d = resources.displayMetrics
        val width: Float = d.widthPixels / d.density
        val height: Float = d.heightPixels / d.density
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))

        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1AC9EE"))
        var p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p.gravity = Gravity.LEFT
        p.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, d).toInt()
        p.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), d).toInt()
        addContentView(head_bg, p)

        // 标题 (added before the back button so it stays tappable)
        val title = TextView(this)
        title.text = "选择线路"
        title.gravity = Gravity.CENTER
        title.textSize = (0.025 * height).toFloat()
        title.setTextColor(Color.parseColor("#FFFFFF"))
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p.gravity = Gravity.LEFT
        p.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, d).toInt()
        p.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), d).toInt()
        head_bg.addView(title, p)

        // 返回
        val back = ImageView(this)
        back.setImageResource(R.drawable.back)
        back.setOnClickListener { finish() }
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p.gravity = Gravity.LEFT
        p.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), d).toInt()
        p.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), d).toInt()
        head_bg.addView(back, p)
    }

    fun list_layout() {
        val d = resources.displayMetrics
        val height: Float = d.heightPixels / d.density

        adapter = LineAdapter(this)
        nodeList = ListView(this)
        nodeList.divider = ColorDrawable(Color.parseColor("#EEEEEE"))
        nodeList.dividerHeight = 1
        nodeList.adapter = adapter
        // Fills the rest of the screen below the 0.07-height header.
        val p = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        p.gravity = Gravity.LEFT
        p.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), d).toInt()
        addContentView(nodeList, p)

        // 空列表提示
        val empty = TextView(this)
        empty.text = "暂无线路"
        empty.gravity = Gravity.CENTER
        empty.textSize = (0.02 * height).toFloat()
        empty.setTextColor(Color.parseColor("#999999"))
        val ep = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        ep.topMargin = p.topMargin
        addContentView(empty, ep)
        nodeList.emptyView = empty

        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                AngConfigManager.setActiveServer(position)
                finish()
            }
        })
    }
}
