/*
 * Screen for choosing the active line. The list reads AngConfigManager's shared configs through
 * LineAdapter, and a tap passes the row position to setActiveServer and closes. MainActivity then
 * redraws its own list and labels in onResume.
 */
package com.network.xf72898.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import com.network.xf72898.R
import com.network.xf72898.util.AngConfigManager

/** Line picker: every stored line under the header; a tap chooses it and closes. */
class LineActivity : BaseActivity() {
    private lateinit var adapter: LineAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        // Back only closes the screen and leaves the selection as it was.
        head_bar("选择线路", { finish() })

        adapter = LineAdapter(this)
        val nodeList = ListView(this)
        nodeList.divider = ColorDrawable(Color.parseColor("#EEEEEE"))
        nodeList.dividerHeight = 1
        nodeList.adapter = adapter
        // Placed below the 7% header, filling the remaining 93% of the height.
        addContentView(nodeList, params(0.0, screen_height * 0.07, screen_width, screen_height * 0.93))
        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row positions match indices in configs.vmess, because the adapter serves that
                // list in order.
                AngConfigManager.setActiveServer(position)
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every return, so selection or test results changed elsewhere show up.
        adapter.notifyDataSetChanged()
    }
}
