/*
 * Builds a member-center screen in code on top of the layout_line content: a rounded header with a
 * back button, title, avatar, nickname and level badge, an optional expiry banner, and a list of
 * links below it. onCreate calls head_layout first, which reads stored key-value entries through
 * CommUrlApi and fills lines and lineAdapter. It then calls list_layout, which places a ListView
 * bound to that adapter, so the call order matters. Every size is a fraction of the screen width
 * or height in dp, converted back to pixels, so the layout scales with the device. Tapping a list
 * row opens its stored URL, or logs out and closes the screen when it is the second-to-last row.
 */
package com.network.xf72898.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.network.xf72898.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class UserActivity : BaseActivity() {

    /**
     * Created in head_layout and read by list_layout, so list_layout must run after head_layout or
     * reading this lateinit property throws.
     */
    lateinit var lineAdapter: ListAdapter
    /**
     * Rows in display order: stored links first, then the logout row, then the version row. The
     * click handler relies on this tail order.
     */
    lateinit var lines: ArrayList<ListItem>
    private var segWidth: Float = 0f
    private var segHeight: Float = 0f
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var nodeList: ListView


    private lateinit var lineTip: TextView
    private lateinit var indicator: TextView

    /**
     * Builds the header and fills the list data. It also adds the expiry banner as its own content
     * view when the user is logged in with a positive stored end time.
     */
    fun head_layout() {
        // Screen size in dp is pixels divided by density. Each later applyDimension(DIP)
        // multiplies by density again, so a fraction f of width gives f times the pixel width. For
        // a 1080 px wide screen at density 3, width is 360, and 0.55 * width gives 198 dp, which
        // is 594 px.
        val width = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val height = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()
        segWidth = (0.23 * width).toFloat()
        segHeight = (0.05 * height).toFloat()

        //创建 顶部背景布局
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))
        head_bg = FrameLayout(this)
        head_bg.setBackgroundResource(R.drawable.share_bg)
        val headshape = GradientDrawable()
        val tmp_radius = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * width).toFloat(),
            resources.displayMetrics
        ) + 2).toInt()
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. The top
        // corners stay square and only the bottom two are rounded. tmp_radius is 0.03 * width dp
        // plus 2 px.
        headshape.cornerRadii = floatArrayOf(0f, 0f, 0f, 0f,
            tmp_radius.toFloat(), tmp_radius.toFloat(), tmp_radius.toFloat(), tmp_radius.toFloat()
        )
        headshape.setColor(Color.parseColor("#19B2E1"))
        // Replaces the share_bg resource set just above, so the gradient shape is what gets drawn.
        head_bg.background = headshape
        val head_bg_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        head_bg_param.gravity = Gravity.LEFT
        // Full screen width in pixels, because of the dp round trip described above.
        head_bg_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        ) ).toInt()
        // Header height is 0.55 * width, the band in which the avatar, name and level badge are
        // positioned.
        head_bg_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.55 * width).toFloat(),
            resources.displayMetrics
        ) ).toInt()
        addContentView(head_bg, head_bg_param)

        // 返回 按钮
        val back = ImageView(this)
        back.setImageResource(R.drawable.back)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        val recommend_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        recommend_param.gravity = Gravity.LEFT
        // The back button is a square of 0.07 * height dp at the header's top-left corner.
        recommend_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        )).toInt()
        recommend_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        )).toInt()

        head_bg.addView(back, recommend_param)

        // 标题
        val center_tip = TextView(this)
        center_tip.text = "会员中心"
        center_tip.gravity =  Gravity.CENTER
        // A plain float textSize is in sp, so the title scales with screen height while the lower
        // labels scale with width.
        center_tip.textSize = (0.025 * height).toFloat()
        center_tip.setTextColor(Color.parseColor("#FFFFFF"))

        val center_tip_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        center_tip_param.gravity = Gravity.LEFT
        center_tip_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        ) ).toInt()
        center_tip_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ) ).toInt()

        head_bg.addView(center_tip, center_tip_param)

        // 头像
        val avatar = ImageView(this)
        avatar.setImageResource(R.drawable.avatar)
        val avatar_param =  FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // A left margin of 0.425 plus half of the 0.15 size is 0.5, so the avatar is horizontally
        // centered. The same arithmetic centers the name (0.2 + 0.3), the badge (0.375 + 0.125)
        // and the expiry banner (0.05 + 0.45).
        avatar_param.leftMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.425 * width).toFloat(),
            resources.displayMetrics
        )).toInt()
        avatar_param.topMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * width).toFloat(),
            resources.displayMetrics
        )).toInt()

        avatar_param.gravity = Gravity.LEFT
        avatar_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * width).toFloat(),
            resources.displayMetrics
        )).toInt()
        avatar_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * width).toFloat(),
            resources.displayMetrics
        ) ).toInt()

        head_bg.addView(avatar, avatar_param)


        // 用户名
        var local_code = CommUrlApi.getLocalKV(this, "code")
        var username = TextView(this)
        username.text = "游客" + local_code
        username.setTextColor(Color.parseColor("#FFFFFF"))
        username.gravity = Gravity.CENTER
        username.textSize = (0.035 * width).toFloat()
        local_code = CommUrlApi.getLocalKV(this, "user_nick")
        if(local_code != "") {
            username.text = local_code
        }
        val username_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        username_param.leftMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.2 * width).toFloat(),
            resources.displayMetrics
        )).toInt()
        username_param.topMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.3 * width).toFloat(),
            resources.displayMetrics
        )).toInt()
        username_param.gravity = Gravity.LEFT
        username_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.6 * width).toFloat(),
            resources.displayMetrics
        )).toInt()
        username_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * width).toFloat(),
            resources.displayMetrics
        ) ).toInt()

        head_bg.addView(username,username_param)


        // 等级
        val level = TextView(this)
        level.text = "升级会员"
        level.setTextColor(Color.parseColor("#FFFFFF"))
        level.gravity = Gravity.CENTER
        level.textSize = (0.035 * width).toFloat()
        val level_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        level_param.leftMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.375 * width).toFloat(),
            resources.displayMetrics
        ) ).toInt()
        level_param.topMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.42 * width).toFloat(),
            resources.displayMetrics
        )).toInt()

        level_param.gravity = Gravity.LEFT
        level_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.25 * width).toFloat(),
            resources.displayMetrics
        )).toInt()
        level_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.08 * width).toFloat(),
            resources.displayMetrics
        ) ).toInt()
        val levelshape = GradientDrawable()
        val level_radius = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.04 * width).toFloat(),
            resources.displayMetrics
        )) .toInt()

        // user_level is expected to be empty or a decimal integer string. Levels 2 and 3 get
        // distinct fills; any other number, or an empty value, gets a 1 px yellow outline and
        // yellow text instead.
        val user_level = CommUrlApi.getLocalKV(this, "user_level")

        if(user_level != ""){
            if(Integer.parseInt(user_level) == 2){
                levelshape.setColor(Color.parseColor("#FF720B"))
            }else  if(Integer.parseInt(user_level) == 3){
                levelshape.setColor(Color.parseColor("#CE0BFF"))
            }else{
                levelshape.setStroke(1, Color.parseColor("#FFFF00"))
                level.setTextColor(Color.parseColor("#FFFF00"))
            }
        }else{
            levelshape.setStroke(1, Color.parseColor("#FFFF00"))
            level.setTextColor(Color.parseColor("#FFFF00"))
        }

        // user_endtime is read as Unix seconds. The expiry banner and the larger list offset in
        // list_layout both depend on this same condition, so the two checks must stay in step.
        local_code = CommUrlApi.getLocalKV(this, "user_endtime")
        Log.e("TAG", "endtime:" + local_code)
        if(CommUrlApi.isLogin(this) && local_code != "" && Integer.parseInt(local_code) > 0){
            // Only level 2 and above show the stored level name in place of the upgrade label; no
            // stored level keeps the label.
            if(user_level != "" && Integer.parseInt(user_level) >= 2){
                level.text = CommUrlApi.getLocalKV(this, "level_name")
            }

            val end_node = TextView(this)
            val simpleFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // Seconds times 1000L is computed as a Long, so the millisecond value does not
            // overflow Int. The date is formatted in the device's default time zone.
            val date = Date(Integer.parseInt(local_code) * 1000L)
            val formatDate = simpleFormatter.format(date)
            end_node.text = "会员到期时间: " + formatDate
            end_node.setTextColor(Color.parseColor("#FF6C00"))
            end_node.gravity = Gravity.CENTER
            end_node.textSize = (0.035 * width).toFloat()
            val end_node_param = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            end_node_param.leftMargin = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.05 * width).toFloat(),
                resources.displayMetrics
            )).toInt()
            // The banner spans 0.575 to 0.675 of width from the top, just below the 0.55 header.
            // list_layout then starts the list at 0.7.
            end_node_param.topMargin = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.575 * width).toFloat(),
                resources.displayMetrics
            )).toInt()
            end_node_param.gravity = Gravity.LEFT
            end_node_param.width = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.9 * width).toFloat(),
                resources.displayMetrics
            )).toInt()
            end_node_param.height = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.1 * width).toFloat(),
                resources.displayMetrics
            ) ).toInt()
            val end_node_shape = GradientDrawable()

            val end_node_radius = (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.05 * width).toFloat(),
                resources.displayMetrics
            )) .toInt()
            end_node_shape.setColor(Color.parseColor("#FFFFFF"))
            end_node_shape.setCornerRadius(end_node_radius.toFloat())
            end_node.background = end_node_shape

            // Added as its own content view rather than into head_bg, because it sits below the
            // header's 0.55 height.
            addContentView(end_node, end_node_param)
        }
        // The badge background is attached after the level branch, so whichever fill or stroke was
        // chosen gets the rounded corners.
        levelshape.setCornerRadius(level_radius.toFloat())
        level.background = levelshape
        // Tapping the badge opens VipActivity whatever the stored level is.
        level.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent( this@UserActivity, VipActivity::class.java )
                startActivity( intent )
            }
        })
        head_bg.addView(level, level_param)


        // 列表
        lines = ArrayList(0)
        lineAdapter = ListAdapter(this)
        // user_links is a JSON array of objects, and each element is reparsed from its string
        // form. A missing key, value or inapp leaves that ListItem field at its default. inapp
        // must parse as an integer.
        val user_links = CommUrlApi.getLocalKV(this, "user_links")
        if(user_links!= "") {
            val list = JSONArray(user_links)
            if(list.length() > 0){
                for (i in 0..list.length()-1){
                    val jsonObj= JSONObject(list.get(i).toString())

                    val line =  ListItem()
                    if(jsonObj.has("key")){
                        line.setName(jsonObj.get("key").toString())
                    }
                    if(jsonObj.has("value")){
                        line.setAction(jsonObj.get("value").toString())
                    }
                    if(jsonObj.has("inapp")){
                        line.setInapp(Integer.parseInt(jsonObj.get("inapp").toString()))
                    }
                    lines.add(line)

                }
            }
        }

        // The logout row and the version row are always appended last. This puts logout at the
        // second-to-last position, which is the row the click handler treats as logout.
        val line =  ListItem()
        line.setName("账号登出")
        lines.add(line)

        val empty_line =  ListItem()
        empty_line.setName("版本号:v" + CommUrlApi.getVersionName(this))
        lines.add(empty_line)

        // The adapter receives the list here, before list_layout attaches it to the ListView.
        lineAdapter.setList(lines)
    }

    /**
     * Places the ListView below the header and wires up row taps. It needs the lineAdapter that
     * head_layout creates.
     */
    fun list_layout() {
        val width = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val height = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()
        nodeList = ListView(this)
        nodeList.setFooterDividersEnabled(true);
        val nodeList_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        val local_code = CommUrlApi.getLocalKV(this, "user_endtime")
        // Same condition as the expiry banner. With the banner, the list starts at 0.7 * width;
        // otherwise it starts at 0.6 * width, just past the 0.55 header.
        if(CommUrlApi.isLogin(this) && local_code != "" && Integer.parseInt(local_code) > 0){
            nodeList_param.topMargin =  (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.7 * width).toFloat(),
                resources.displayMetrics
            )).toInt()
        }else{
            nodeList_param.topMargin =  (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.6 * width).toFloat(),
                resources.displayMetrics
            )).toInt()
        }
        nodeList_param.gravity = Gravity.LEFT
        nodeList_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        )).toInt()
        // The list height is height minus 0.6 * width in both cases. For example, a 360 by 640 dp
        // screen gives 424 dp.
        nodeList_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (height - 0.6 * width).toFloat(),
            resources.displayMetrics
        )).toInt()
        nodeList.adapter = lineAdapter
        addContentView(nodeList, nodeList_param)

        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A row with a non-empty action opens it: inapp 0 goes to openUrl, and any other
                // value goes to openCustomUrl.
                val item = nodeList.getItemAtPosition(position) as ListItem
                if(item.getAction() != "") {
                    if (item.getInapp() == 0) {
                        CommUrlApi.openUrl(this@UserActivity, item.getAction())
                    } else {
                        CommUrlApi.openCustomUrl(this@UserActivity, item.getAction())
                    }
                }
                // 倒数第二项为"账号登出"
                if (position == nodeList.adapter.count - 2) {
                    // Logout depends on the row's position, not its name. Any row inserted after
                    // the logout row in head_layout would shift which row triggers it.
                    CommUrlApi.logout(this@UserActivity)
                    Toast.makeText(this@UserActivity, "账号已登出", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })

    }


    /**
     * Builds the views in the required order. It then starts InfoTask on the shared thread pool
     * with this activity and calls getUpdateInterval, both after the views are built from stored
     * values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()

        CommUrlApi.InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        CommUrlApi.getUpdateInterval(this)
    }
    // 屏蔽返回键
    override fun onBackPressed() {

    }
}
