/*
 * Builds a membership purchase screen entirely in code. The layout is a header with a segmented
 * tab strip read from the stored "api_vips" array, a tip line and a product list, plus a loading
 * overlay and confirm dialogs stacked on top. Picking a tab moves the indicator and either reuses
 * that tab's cached adapter or shows the loading overlay and starts ListTask, which fills the
 * adapter off the main thread and calls setAdapter and hideLoading when done. A Timer posts
 * message 101 every 50 ms so UpdateUI can run promotion countdowns on the main thread. Rows open
 * purchase, login or order pages with request codes 10086, 10087 and 10088, and onActivityResult
 * dispatches on those codes.
 */
package com.network.xf72898.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.network.xf72898.R
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All sizes are worked out in dp from the screen's pixel size divided by density, then turned back
 * into pixels with TypedValue.applyDimension, so the layout scales with the screen.
 */
class VipActivity : BaseActivity() {
    private lateinit var nodeList: ListView
    private lateinit var lineTip: TextView
    private lateinit var indicator: TextView
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout

    /**
     * Set to 1 by showLoading and back to 0 by hideLoading; UpdateUI skips all work while it is 1.
     */
    private var loading = 0
    /**
     * Width and height of one tab segment in dp, set in head_layout; selectedItem also uses
     * segWidth to slide the indicator.
     */
    private var segWidth = 0f
    private var segHeight = 0f
    /**
     * Index of the current tab; ListTask reads it to choose which line's action to fetch and which
     * adapter to fill.
     */
    var selectIndex = 0

    /**
     * Parallel to lineAdapters: entry i of each belongs to tab i, and both are filled in the same
     * loop in head_layout.
     */
    lateinit var lines: ArrayList<Vip>
    lateinit var lineAdapters: ArrayList<VipAdapter>

    /**
     * Row last tapped in the list, kept so openWebRetry can reopen that row's page after the
     * purchase page returns.
     */
    var _position = 0
    /**
     * Order matters: head_layout creates lines, lineAdapters, lineTip and indicator, list_layout
     * creates nodeList and loading_layout creates the overlay, and selectedItem(0) needs all of
     * them because it may call showLoading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        loading_layout()
        // If no tabs were loaded, selectedItem returns at once and the list stays empty.
        selectedItem(0) // first index
        // First tick at once, then every 50 ms; UpdateUI's countdown step of 5 per tick relies on
        // this period.
        timer.schedule(task, 0, 50)
    }

    /**
     * Left empty so the system back key does nothing.
     */
    override fun onBackPressed() {

    }

    /**
     * Stops the tick before teardown so no more 101 messages reach UpdateUI for this screen.
     */
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Returns the stored string for key, or "" when the key is absent, since that is the default
     * passed to getString.
     */
    fun getLocalKV(context: Context, key: String):String
    {
        val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val str = pref.getString(key, "")
        return str!!
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    fun setLocalKV(context: Context, key: String, value: String)
    {
        val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Builds the header: back image, tab strip background, an orders label to the right of the
     * strip, the sliding indicator, the tip line under the header and one clickable label per tab.
     * It also fills lines and lineAdapters from stored JSON.
     */
    fun head_layout() {
        val d = this.getResources().getDisplayMetrics()
        // Width and height in dp; for example 1080 by 1920 pixels at density 3.0 gives 360 by 640.
        val width: Float = d.widthPixels / d.density
        val height: Float = d.heightPixels / d.density
        val context: Context = this
        // With 360 by 640 dp this gives a segment of 82.8 dp wide and 32 dp tall.
        segWidth = (width * 0.23).toFloat()
        segHeight = (height * 0.05).toFloat()
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))
        head_bg = FrameLayout(context)
        head_bg.setBackgroundColor(Color.parseColor("#1AC9EE"))
        var p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.gravity = Gravity.LEFT
        // The header band spans the full width and 7% of the height, 44.8 dp in the example.
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg, p)

        val imageView = ImageView(context)
        imageView.setImageResource(R.drawable.back)
        // The back image is the way out of this screen; it stops the timer before finishing.
        imageView.setOnClickListener {
            timer.cancel()
            finish()
        }
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.gravity = Gravity.LEFT
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(imageView, p)

        // Both lists start empty, so with no stored tabs every later loop over them does nothing.
        lines = ArrayList<Vip>(0)
        lineAdapters = ArrayList<VipAdapter>(0)

        // The stored value must be either "" or a valid JSON array; any other text makes the
        // JSONArray constructor throw here.
        val typeJson:String? = getLocalKV(context, "api_vips")
        var jsonArr:JSONArray? = if(typeJson != "") JSONArray(typeJson) else null

        // Each element is read as a JSONObject with optional "key", "value" and "desc" fields,
        // which become the tab title, the fetch action and the tip text.
        if(jsonArr != null && jsonArr.length() > 0){
            for (i in 0..(jsonArr.length()-1)) {
                val json = JSONObject(jsonArr.get(i).toString())

                val line = Vip()
                if (json.has("key"))
                    line.name = json.get("key").toString()
                if (json.has("value"))
                    line.action = json.get("value").toString()
                if (json.has("desc"))
                    line.desc = json.get("desc").toString()

                lines.add(line)
                // Each tab gets its own empty adapter so that fetched lists stay cached per tab
                // and selectedItem can reuse them.
                val a = VipAdapter(context)
                a.setList(ArrayList<VipItem>(0))
                lineAdapters.add(a)
            }
        }
        // Number of tabs, 0 when nothing is stored; the strip's width and offsets below are all
        // based on it.
        val size = jsonArr?.length() ?: 0
        // With one or two tabs each segment is widened by 20%, for example 82.8 to 99.36 dp, so a
        // short strip is wider.
        if( size <= 2){
            segWidth = (segWidth * 1.2).toFloat()
        }

        val bg = TextView(context)
        bg.setTextColor(Color.rgb(255, 255, 255))
        bg.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((height * 0.07 - segHeight) * 0.5).toFloat(), resources.displayMetrics).toInt()
        // Centres the strip: three tabs of 82.8 dp take 248.4 dp, leaving (360 - 248.4) / 2 = 55.8
        // dp on each side.
        p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((width - segWidth * size) * 0.5).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.LEFT
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segWidth * size), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
        var drawable_bg = GradientDrawable()
        drawable_bg.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segHeight * 0.5).toFloat(), resources.displayMetrics).toInt().toFloat()
        drawable_bg.setColor(Color.parseColor("#19B2E1"))
        drawable_bg.setStroke(1, Color.parseColor("#FFFFFF"))
        bg.setBackground(drawable_bg)
        head_bg.addView(bg, p)

        val class_tip = TextView(context)
        class_tip.setText("我的订单")
        class_tip.setTextColor(Color.rgb(255, 255, 255))
        class_tip.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((height * 0.07 - segHeight) * 0.5).toFloat(), resources.displayMetrics).toInt()
        // The orders label starts at the strip's right edge, 55.8 + 248.4 = 304.2 dp in the
        // example, and takes the right-hand gap as its width.
        p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (((width - segWidth * size) * 0.5 + segWidth * size).toFloat()), resources.displayMetrics).toInt()
        p?.gravity = Gravity.LEFT
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((width - segWidth * size) * 0.5).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
        // Does nothing when no "api_tickets" URL is stored; otherwise opens the order page with
        // request code 10088 when logged in, or offers login with request code 10087.
        class_tip.setOnClickListener {
            // 我的订单
            val myticket:String? = CommUrlApi.getLocalKV(this@VipActivity, "api_tickets")
            if(myticket != null && myticket != ""){
                if(CommUrlApi.isLogin(this@VipActivity)) {
                    val url = CommUrlApi.build_url(this@VipActivity, myticket, "")
                    CommUrlApi.openWebUrl(this@VipActivity, "我的订单", url, 10088)
                }else{
                    build_alert("需要登录后才能查看", "以后再说", "立即登录", {

                    }, {
                        val intent = Intent(this@VipActivity, LoginActivity::class.java)
                        startActivityForResult(intent, 10087)
                    })
                }
            }
        }
        head_bg.addView(class_tip, p)

        // selection indicator
        indicator = TextView(context)
        // The indicator is one segment wide and starts over the first tab; selectedItem moves it
        // using translationX only, so these margins stay fixed.
        indicator.setTextColor(Color.rgb(255, 255, 255))
        indicator.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((height * 0.07 - segHeight) * 0.5).toFloat(), resources.displayMetrics).toInt()
        // Same left offset as the strip background, so at translation 0 it lines up with tab 0.
        p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((width - segWidth * size) * 0.5).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.LEFT
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth, resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
        drawable_bg = GradientDrawable()
        drawable_bg.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segHeight * 0.5).toFloat(), resources.displayMetrics).toInt().toFloat()
        drawable_bg.setColor(Color.parseColor("#1AC9EE"))
        drawable_bg.setStroke(1, Color.parseColor("#FFFFFF"))
        indicator.setBackground(drawable_bg)
        head_bg.addView(indicator, p)

        lineTip = TextView(context)
        lineTip.setText("开通黄金会员，无广告，不限时长，专属线路")
        lineTip.setBackgroundColor(Color.parseColor("#FFFFFF"))
        lineTip.setTextColor(Color.parseColor("#FF6C00"))
        lineTip.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.LEFT
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.04).toFloat(), resources.displayMetrics).toInt()
        addContentView(lineTip, p)

        // Tab labels are added after the indicator, so they draw above it and take the taps.
        for(i in 0..(lines.size-1)) {
            val line_tip = TextView(context)
            line_tip.setText(lines.get(i).name)
            line_tip.setTextColor(Color.rgb(255, 255, 255))
            line_tip.setGravity(Gravity.CENTER)
            // Text size is 2% of the screen height in dp, used as sp, for example 12.8 with a 640
            // dp height.
            line_tip.setTextSize((height * 0.02).toFloat())
            p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            // Label i starts at the strip offset plus i segments; in the three-tab example tab 2
            // starts at 55.8 + 165.6 = 221.4 dp.
            p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((width - segWidth * size) * 0.5 + segWidth * i).toFloat(), resources.displayMetrics).toInt()
            p?.gravity = Gravity.LEFT
            p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth, resources.displayMetrics).toInt()
            p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.07).toFloat(), resources.displayMetrics).toInt()
            // Each label captures its own index i, so a tap selects that tab.
            line_tip.setOnClickListener {
                selectedItem(i)
            }
            head_bg.addView(line_tip, p)
        }
    }

    /**
     * Creates the product list under the header and tip line. Its top margin, 11% of the height,
     * is the 7% header plus the 4% tip line.
     */
    fun list_layout() {
        val d = this.getResources().getDisplayMetrics()
        val width: Float = d.widthPixels / d.density
        val height: Float = d.heightPixels / d.density
        val context: Context = this
        nodeList = ListView(context)
        nodeList.setBackgroundColor(Color.parseColor("#F3F8FA"))
        nodeList.setDividerHeight(0)
        val p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // The list's 92% height plus its 11% top margin is more than the screen, so its bottom
        // part reaches past the screen edge.
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.11).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.LEFT
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.92).toFloat(), resources.displayMetrics).toInt()
        addContentView(nodeList, p)

        // A tap reads the row's VipItem and branches on login state, then on promotion state and
        // enable_desc, before opening a purchase page with request code 10086.
        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Saved before any branch so that openWebRetry can find this row again.
                _position = position
                val chn_item = nodeList.getItemAtPosition(position) as VipItem
                // The two flags are 1 or 0 according to CommUrlApi.canOpenUrl, checking the weixin
                // scheme and either of the two alipay schemes.
                val weixin_installed = if(CommUrlApi.canOpenUrl(this@VipActivity, "weixin://")) 1 else 0
                val zhifubao_installed: Int = if(CommUrlApi.canOpenUrl(this@VipActivity, "alipay://") || CommUrlApi.canOpenUrl(this@VipActivity, "alipays://")) 1 else 0

                // Appended to the row's apiurl by CommUrlApi.build_url, for example
                // "&weixin=1&alipay=0".
                val action = "&weixin=$weixin_installed&alipay=$zhifubao_installed"
                if(CommUrlApi.isLogin(this@VipActivity)) {
                    // A promotion whose sale has not started shows a notice only; both buttons
                    // just close it.
                    if (chn_item.getIsprom() == 1 && chn_item.getInsale() == 0) {
                        build_alert("促销还未开始", "取消", "确定", {

                        }, {

                        })
                    } else if (chn_item.getEnable_desc() != "") {
                        // A non-empty enable_desc is shown first, and the confirm button opens the
                        // page only when enable is 1, so a disabled item shows its message but
                        // cannot be bought.
                        build_alert(chn_item.getEnable_desc(), "取消", "确定", {

                        }, {
                            if (chn_item.getEnable() == 1)
                                CommUrlApi.openCustomUrlnew(this@VipActivity, CommUrlApi.build_url(this@VipActivity, chn_item.getApiurl(), action), 10086)
                        })
                    } else {
                        // Logs the same URL that the next line opens.
                        Log.e("TAG", CommUrlApi.build_url(this@VipActivity, chn_item.getApiurl(), action))
                        CommUrlApi.openCustomUrlnew(this@VipActivity, CommUrlApi.build_url(this@VipActivity, chn_item.getApiurl(), action), 10086)
                    }
                }else{
                    // Logged-out users are offered login; a return from LoginActivity with code
                    // 10087 reloads the current tab in onActivityResult.
                    build_alert("需要登录后才能购买", "以后再说", "立即登录", {

                    }, {
                        val intent = Intent(this@VipActivity, LoginActivity::class.java)
                        startActivityForResult(intent, 10087)
                    })
                }
            }
        })
    }

    /**
     * Each call adds a new full-screen overlay with a message and two buttons. Either button hides
     * that overlay first and then runs its callback. The overlay is a local view, separate from
     * the loading overlay field.
     */
    fun build_alert(msg:String, cancel:String, sure:String, cancel_callback:()->Unit, sure_callback:()->Unit){
        val d = this.getResources().getDisplayMetrics()
        val width: Float = d.widthPixels / d.density
        val height: Float = d.heightPixels / d.density
        val context: Context = this

        var loading_node_bg = FrameLayout(context)
        loading_node_bg.setBackgroundColor(Color.argb(128, 0, 0, 0))
        // Clickable so it consumes touches and the views underneath cannot be tapped while the
        // dialog shows.
        loading_node_bg.setClickable(true)
        loading_node_bg.setVisibility(View.VISIBLE)
        var p = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        p?.gravity = Gravity.CENTER
        addContentView(loading_node_bg, p)

        // The dialog box is 70% by 40% of the screen width, centred; its size follows width only,
        // so it keeps its shape in any orientation.
        var loading_bg = FrameLayout(context)
        loading_bg.setBackgroundColor(Color.argb(128, 0, 0, 0))
        loading_bg.setClickable(true)
        loading_bg.setVisibility(View.VISIBLE)
        p = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // For a 360 dp width this is a 252 by 144 dp box.
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.7).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.4).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER
        var loading_gradient_bg = GradientDrawable()
        loading_gradient_bg.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width*0.01).toFloat(), resources.displayMetrics).toInt().toFloat()
        loading_gradient_bg.setColor(Color.parseColor("#80000000"))
        loading_bg.setBackground(loading_gradient_bg)
        loading_node_bg.addView(loading_bg, p)

        val alert_msg = TextView(context)
        alert_msg.setText(msg)
        alert_msg.setTextColor(Color.rgb(255, 255, 255))
        alert_msg.setTextSize((height * 0.02).toFloat())
        alert_msg.setSingleLine(false)
        alert_msg.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // A negative top margin on a centred view moves the message upward, leaving room for the
        // buttons below.
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * -0.09).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.65).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.2).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(alert_msg, p)

        // Each button is an image with a text label laid out with the same parameters on top of
        // it; only the image has a click listener.
        val btn_sure = ImageView(context)
        btn_sure.setBackgroundResource(R.drawable.enter)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(height*0.12).toFloat(), resources.displayMetrics).toInt()
        // With CENTER_HORIZONTAL, a +15% left margin moves the confirm button to the right of
        // centre, and the -15% margin below moves cancel to the left.
        p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.15).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER_HORIZONTAL
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.23).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.09).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(btn_sure, p)
        val btn_sure_tip = TextView(context)
        btn_sure_tip.setText(sure)
        btn_sure_tip.setTextColor(Color.rgb(255, 255, 255))
        btn_sure_tip.setTextSize((height * 0.02).toFloat())
        btn_sure_tip.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(height*0.12).toFloat(), resources.displayMetrics).toInt()
        p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.15).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER_HORIZONTAL
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.23).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.09).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(btn_sure_tip, p)

        val btn_cancel = ImageView(context)
        btn_cancel.setBackgroundResource(R.drawable.cancel)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(height*0.12).toFloat(), resources.displayMetrics).toInt()
        p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*-0.15).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER_HORIZONTAL
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.23).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.09).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(btn_cancel, p)
        val btn_cancel_tip = TextView(context)
        btn_cancel_tip.setText(cancel)
        btn_cancel_tip.setTextColor(Color.rgb(255, 255, 255))
        btn_cancel_tip.setTextSize((height * 0.02).toFloat())
        btn_cancel_tip.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(height*0.12).toFloat(), resources.displayMetrics).toInt()
        p?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*-0.15).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER_HORIZONTAL
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.23).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(width*0.09).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(btn_cancel_tip, p)

        // Hides the overlay before the callback, so a callback that opens another dialog or page
        // is not covered by this one.
        btn_sure.setOnClickListener {
            loading_node_bg.setVisibility(View.GONE)
            sure_callback.invoke()
        }

        btn_cancel.setOnClickListener {
            loading_node_bg.setVisibility(View.GONE)
            cancel_callback.invoke()
        }
    }

    /**
     * Builds the loading overlay, hidden at first, that showLoading and hideLoading toggle.
     */
    fun loading_layout() {
        val d = this.getResources().getDisplayMetrics()
        val width: Float = d.widthPixels / d.density
        val height: Float = d.heightPixels / d.density
        val context: Context = this

        loading_node_bg = FrameLayout(context)
        loading_node_bg.setBackgroundColor(Color.argb(0, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        // The transparent overlay is clickable, so while visible it consumes taps on the tabs and
        // list; the tab cannot change while ListTask is running.
        loading_node_bg.setClickable(true)
        var p = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        p?.gravity = Gravity.CENTER
        addContentView(loading_node_bg, p)

        // A rounded, half-transparent box of 23% by 25% of the width holds the spinner and its
        // text.
        var loading_bg = FrameLayout(context)
        p = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.23).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER
        var loading_gradient_bg = GradientDrawable()
        loading_gradient_bg.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width*0.01).toFloat(), resources.displayMetrics).toInt().toFloat()
        loading_gradient_bg.setColor(Color.parseColor("#80000000"))
        loading_bg.setBackground(loading_gradient_bg)
        loading_node_bg.addView(loading_bg, p)

        val pb = ProgressBar(context)
        pb.setIndeterminate(true)
        pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loading_profile))
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // The spinner is moved up and the text moved down from the box centre, so they stack
        // inside it.
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * -0.025).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.12).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.12).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(pb, p)

        val loading_tip = TextView(context)
        loading_tip.setText("载入中...")
        loading_tip.setTextColor(Color.rgb(255, 255, 255))
        loading_tip.setTextSize((height * 0.015).toFloat())
        loading_tip.setGravity(Gravity.CENTER)
        p = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        p?.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.075).toFloat(), resources.displayMetrics).toInt()
        p?.gravity = Gravity.CENTER
        p?.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), resources.displayMetrics).toInt()
        p?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(loading_tip, p)
    }

    /**
     * A nested, not inner, class, so it reaches the activity only through the Context passed to
     * execute, which must be a VipActivity. It fetches the selected tab's list in the background
     * and sets it on the list view afterwards.
     */
    class ListTask: AsyncTask<Context, Void, String>() {
        /**
         * Set in doInBackground from params[0] and then used for all access to the activity.
         */
        lateinit var context: Context
        lateinit var _this: VipActivity
        /**
         * Holds the last parsed response; getVipList sets it before reading it.
         */
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {
        }

        /**
         * Same store and behaviour as the activity's getLocalKV.
         */
        fun getLocalKV(context: Context, key: String):String
        {
            val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
            val str = pref.getString(key, "")
            return str!!
        }

        fun setLocalKV(context: Context, key: String, value: String)
        {
            val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putString(key, value)
            editor.commit()
        }

        /**
         * Fetches the response for the current tab's action through CommUrlApi.getAction and
         * rebuilds that tab's adapter from its "result" array. It returns the raw response, or ""
         * when the response is not valid JSON.
         */
        fun getVipList(context: Context): String{
            // The action comes from the "value" field that head_layout stored for this tab.
            val url = CommUrlApi.getAction(context, _this.lines.get(_this.selectIndex).action)
            // An empty response leaves the adapter as it was.
            if(url.length> 0) {
                // Old rows are cleared only after a non-empty response, so a retry replaces the
                // list instead of adding to it.
                _this.lineAdapters.get(_this.selectIndex).deleteAll()
                // On malformed JSON the adapter is left empty and "" is returned; onPostExecute
                // still sets the empty adapter and hides the overlay.
                try{
                    jsonObj = JSONObject(url)
                }catch (err:JSONException){
                    err.printStackTrace()
                    return ""
                }
                // A missing or empty "result" leaves the tab with no rows.
                if(jsonObj.has("result")){
                    if(jsonObj.get("result").toString() != ""){
                        // "result" must be a JSON array of objects, because the casts here and
                        // below assume it.
                        val chnArr = jsonObj.get("result") as JSONArray
                        for(i in 0..(chnArr.length() -1)){
                            val chnJson = chnArr.get(i) as JSONObject
                            val item = VipItem()
                            // Each row records which tab it belongs to.
                            item.setTypeindex(_this.selectIndex)
                            if(chnJson.has("id"))
                                item.setId(Integer.parseInt(chnJson.get("id").toString()))
                            if(chnJson.has("apiurl"))
                                item.setApiurl(chnJson.get("apiurl").toString())
                            if(chnJson.has("enable"))
                                item.setEnable(Integer.parseInt(chnJson.get("enable").toString()))
                            if(chnJson.has("enable_desc"))
                                item.setEnable_desc(chnJson.get("enable_desc").toString())
                            if(chnJson.has("level"))
                                item.setLevel(Integer.parseInt(chnJson.get("level").toString()))

                            // "ps" is read without a has check, so every item must carry a "ps"
                            // object.
                            val psJson = chnJson.get("ps") as JSONObject
                            if(psJson.has("title"))
                                item.setName(psJson.get("title").toString())
                            if(psJson.has("isprom"))
                                item.setIsprom(Integer.parseInt(psJson.get("isprom").toString()))
                            if(psJson.has("issale"))
                                item.setInsale(Integer.parseInt(psJson.get("issale").toString()))
                            if(psJson.has("sale_left"))
                                // sale_left is multiplied by 100, turning seconds into hundredths
                                // as UpdateUI counts them: 3725 becomes 372500.
                                item.setInsale_left(Integer.parseInt(psJson.get("sale_left").toString()) * 100)
                            if(psJson.has("sale_time"))
                                // sale_time gets the same scaling; UpdateUI loads it as the
                                // countdown when a pending promotion starts.
                                item.setSale_time(Integer.parseInt(psJson.get("sale_time").toString()) * 100)
                            if(psJson.has("price"))
                                item.setSale_price(Integer.parseInt(psJson.get("price").toString()))
                            if(psJson.has("o_price"))
                                item.setOld_price(Integer.parseInt(psJson.get("o_price").toString()))
                            if(psJson.has("mid_desc"))
                                item.setMid_desc(psJson.get("mid_desc").toString())
                            if(psJson.has("right_desc"))
                                item.setRight_desc(psJson.get("right_desc").toString())

                            // Rows are added at index i in array order, so the list keeps the
                            // server order.
                            _this.lineAdapters.get(_this.selectIndex).addData(i, item)
                        }
                    }
                }
                return url
            }
            return url
        }

        /**
         * Runs on a worker thread; the adapter is filled here while showLoading has it detached
         * from the list.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // Cast to VipActivity so the task can reach lines, lineAdapters and selectIndex.
            _this = context as VipActivity
            var url: String = getVipList(context)
            return url
        }

        /**
         * Runs on the main thread, so setting the adapter and hiding the overlay happen on the UI
         * thread.
         */
        override fun onPostExecute(result: String) {
            Log.e("TAG", "VipTask onPostExecute")
            // Uses selectIndex as it is now, which still matches the fetched tab because the
            // loading overlay blocked tab taps during the fetch.
            _this.setAdapter(_this.selectIndex)
            _this.hideLoading()
        }
    }
    /**
     * Reopens the last tapped row with no install flags and through openUrl instead of
     * openCustomUrlnew; it relies on _position still pointing at a row of the current adapter.
     */
    fun openWebRetry(){
        val chn_item = nodeList.getItemAtPosition(_position) as VipItem
        CommUrlApi.openUrl(this@VipActivity, CommUrlApi.build_url(this@VipActivity, chn_item.getApiurl(), ""))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("TAG", "requestCode : " + requestCode.toString() + ", resultCode : " + resultCode.toString())
        // Any result other than RESULT_CANCELED from a purchase page reopens it. A cancel, or a
        // return from the order list, asks whether payment finished. Confirming refreshes the
        // account info and closes this screen.
        if(requestCode == 10086 || requestCode == 10088){
            // 10086 is the purchase page opened from a row; 10088 is the order page opened from
            // the header.
            if(requestCode == 10086 && resultCode != RESULT_CANCELED){
                openWebRetry()
            }else {
                // Confirming starts CommUrlApi.InfoTask with this activity and then finishes the
                // screen; the cancel button only closes the dialog.
                build_alert("是否已完成订单支付?", "未支付", "支付完成", {

                }, {
                    CommUrlApi.InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this@VipActivity)
                    this@VipActivity.finish()
                })
            }
        }else if(requestCode == 10087){
            // login return
            showLoading()
            // After the login page returns, the current tab is fetched again with the overlay
            // showing.
            ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this@VipActivity)
        }
    }

    /**
     * Setting loading to 1 also pauses the countdown in UpdateUI. The list is detached until
     * ListTask's onPostExecute sets it again, so no view reads an adapter the task is refilling.
     */
    fun showLoading() {
        // Setting the flag and detaching the adapter before the overlay shows keeps UpdateUI and
        // the list away from the adapter that ListTask is about to refill.
        loading = 1
        nodeList.setAdapter(null)
        loading_node_bg.setVisibility(View.VISIBLE)
        Log.e("TAG", "VipTask showLoading")
    }

    /**
     * Clears the flag so UpdateUI ticks resume; called from ListTask's onPostExecute after
     * setAdapter.
     */
    fun hideLoading() {
        loading = 0
        loading_node_bg.setVisibility(View.GONE)
        Log.e("TAG", "VipTask hideLoading")
    }

    /**
     * Shows the cached adapter for tab index, or does nothing when no such tab exists.
     */
    fun setAdapter(index: Int){
        if(lineAdapters.size <= index)
            return
        nodeList.setAdapter(lineAdapters.get(index))
        (nodeList.getAdapter() as VipAdapter).notifyDataSetChanged()
        // Logs the new adapter's row count.
        Log.e("TAG", "setAdapter..." + nodeList.getAdapter().getCount().toString())
    }

    /**
     * Switches to tab index: sets the tip text, slides the indicator and shows the cached rows or
     * fetches them. An index outside lines is ignored.
     */
    fun selectedItem(index: Int){
        if(lines.size <= index)
            return
        lineTip.setText(lines.get(index).desc)
        // The animation is from the current translation to segWidth times index, for example 82.8
        // * 2 = 165.6 dp for the third tab, relative to the indicator's fixed left margin.
        val objectAnimator = ObjectAnimator.ofFloat(indicator, "translationX", TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (segWidth * index.toFloat()).toFloat(), resources.displayMetrics))
        objectAnimator.duration = 200
        objectAnimator.start()

        // Set before ListTask starts, because the task reads selectIndex to know what to fetch.
        selectIndex = index
        // Any exception while choosing or loading the adapter is printed and the tab switch is
        // left as is.
        try {
            val adapter = lineAdapters.get(index)
            // Rows are cached per tab, so a tab is fetched only while its adapter is empty; a tab
            // whose fetch gave no rows is fetched again each time it is selected.
            if (adapter.count > 0) {
                setAdapter(index)
            } else {
                showLoading()
                ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this@VipActivity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Refers to this activity; timer_handler calls UpdateUI through it.
     */
    var _this =  this

    /**
     * Cancelled by the back image in the header and when the screen is destroyed. The system back
     * key is ignored, so that image is the usual way out.
     */
    var timer = Timer()
    /**
     * Runs on the Timer's own thread, so it only posts message 101 and leaves all UI work to the
     * handler.
     */
    var task = object : TimerTask() {
        override fun run() {
            timer_handler.sendEmptyMessage(101)
        }

    }

    /**
     * Created during construction on the main thread, so the no-argument Handler uses the main
     * looper and UpdateUI runs on the UI thread.
     */
    var timer_handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                101 -> { _this.UpdateUI() }
                else -> {}
            }
        }
    }

    /**
     * Counts down every promotion row in the shown adapter by 5 hundredths per 50 ms tick, which
     * is real time. It rewrites each row's label, switches a pending promotion to live or removes
     * a live one when the count runs out, and updates visible rows in place.
     */
    fun UpdateUI(){
        // Does nothing while loading, and nothing when no adapter is set, so it never counts down
        // rows that ListTask is refilling.
        if(loading == 1)
            return
        if(null == nodeList.getAdapter())
            return
        val adapter = nodeList.getAdapter() as VipAdapter
        // Only rows with isprom 1 take part; other rows are left alone.
        for(i in 0..(adapter.getCount() - 1)){
            if(adapter.mList.get(i).getIsprom() == 1){
                // Rows with under 5 left stop counting and keep their last label.
                if(adapter.mList.get(i).getInsale_left() < 5)
                    continue
                val insale_time = adapter.mList.get(i).getInsale_left()
                // Splits hundredths into parts: 372500 gives h = 1, m = 12500 / 6000 = 2, s = 500
                // / 100 = 5 and 0 hundredths.
                val h = insale_time / (100 * 60 * 60)
                val m = (insale_time % (100 * 60 * 60)) / (100 * 60)
                val s = (insale_time % (100 * 60)) / 100
                val ms = (insale_time % 100)
                // Uses the value from before this tick's decrement, so the switch below fires once
                // 8 or less remained at the start of the tick.
                val t = insale_time - 3

                // Five hundredths per 50 ms tick keeps the countdown in step with the Timer period
                // set in onCreate.
                adapter.mList.get(i).setInsale_left(adapter.mList.get(i).getInsale_left() - 5)

                // The example above formats as "01小时02分05秒 00毫秒"; the last field is the hundredths
                // value.
                val timeStr = String.format("%02d小时%02d分%02d秒 %02d毫秒", h, m, s, ms)

                // Live sales (issale 1) get the limited-offer prefix, and pending ones get the
                // starting-soon prefix.
                if(adapter.mList.get(i).getInsale() == 1) {
                    adapter.mList.get(i).setInsale_desc("限时优惠 $timeStr")
                }else{
                    adapter.mList.get(i).setInsale_desc("即将开始 $timeStr")
                }

                // When the count runs out, a live sale ends and its row is removed, while a
                // pending sale becomes live with a new count from sale_time.
                if(t <= 5){
                    if(adapter.mList.get(i).getInsale() != 0){
                        // The loop stops after the removal because the indices of later rows have
                        // shifted; those rows continue on the next tick.
                        adapter.delData(i)
                        adapter.notifyDataSetChanged()
                        break
                    }else{
                        // A row that turns live here keeps counting on the next tick with its new
                        // prefix.
                        adapter.mList.get(i).setInsale(1)
                        adapter.mList.get(i).setInsale_left(adapter.mList.get(i).getSale_time())
                        adapter.notifyDataSetChanged()
                    }
                }

                // Maps the adapter index to a child of the list, since getChildAt counts only
                // visible rows; off-screen rows give null and get new text when they are bound
                // again.
                val visiblePosition = nodeList.getFirstVisiblePosition()
                val view = nodeList.getChildAt(i - visiblePosition)
                if(view != null){
                    // Only rows whose tag is a VipAdapter.ViewHolder are updated, by setting its
                    // text view directly, without notifyDataSetChanged.
                    if(view.getTag() != null){
                        val title = view.getTag() as VipAdapter.ViewHolder
                        title.mTextView.setText(adapter.mList.get(i).getInsale_desc())
                    }
                }
            }
        }
    }

}
