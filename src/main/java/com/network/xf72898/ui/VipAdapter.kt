/*
 * Builds each row of a VIP plan list entirely in code, with no XML layout and no reuse of old
 * rows. The adapter keeps a reference to a list supplied by the caller, and setList must install
 * it before the list is asked for its size or items; the other list methods edit that same list in
 * place. getView reads one VipItem and a locally stored user level. It sizes every child as a
 * fraction of the screen's dp width and height, and stacks an optional promotion strip, a main
 * panel and a price-detail row inside a bordered, rounded frame. Rows with a promotion tag their
 * root with a ViewHolder that points at the strip's text.
 */
package com.network.xf72898.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf72898.R

/**
 * context supplies resources and display metrics on every getView call and is passed to the
 * user-level lookup, so it has to stay usable for as long as rows are built.
 */
class VipAdapter(val context: Context) : BaseAdapter() {
    /**
     * Unset until setList runs, so reading it earlier (getCount does) throws
     * UninitializedPropertyAccessException. It is the caller's own list object, so edits made to
     * that list elsewhere show up here too.
     */
    lateinit var mList: ArrayList<VipItem>

    /**
     * Calling it again swaps in another list; nothing in this method tells attached views to
     * refresh.
     */
    fun setList(list: ArrayList<VipItem>) {
        mList = list
    }

    /**
     * index must lie in 0..size, as ArrayList.add requires, and an index equal to size appends.
     * Like the other edit methods, this sends no change notification.
     */
    fun addData(index: Int, item: VipItem) {
        mList.add(index, item)
    }

    /**
     * Empties the shared list object itself, so the caller's reference becomes empty too.
     */
    fun deleteAll() {
        mList.clear()
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 until size. Later items move down
     * one position, and since ids are positions, their ids change with them.
     */
    fun delData(index: Int) {
        mList.removeAt(index)
    }
    override fun getCount(): Int {
        return mList.size
    }
    override fun getItem(position: Int): Any? {
        return mList.get(position)
    }
    /**
     * The id is just the position, so ids are not stable across inserts or deletes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * convertView is never reused: every call builds a new view tree with fresh drawables. All
     * sizes follow one pattern. A fraction of dWidth or dHeight (the screen size in dp) goes to
     * applyDimension with DIP, which multiplies by density again, giving that fraction of the
     * screen in pixels. Example: a screen 1080 px wide at density 3 gives dWidth 360; 0.9 of that
     * is 324 dp, or 972 px.
     */
    override fun getView(position: Int,convertView: View?,parent: ViewGroup): View {
        val info = getItem(position) as VipItem

        // Screen size in dp. The worked numbers below use 1080 x 2340 px at density 3, which gives
        // dWidth 360 and dHeight 780.
        val screenWidth= context.getResources().getDisplayMetrics().widthPixels
        val density: Float = context.getResources().getDisplayMetrics().density
        val dWidth = screenWidth / density
        var dHeight = context.getResources().getDisplayMetrics().heightPixels/density

        // shadowColor holds the accent colour chosen below. margin_Top is reused as scratch for
        // the button radius and three different corner radii.
        var shadowColor = "";
        var margin_Top = 0

        // viewWrapper is the row root and holds only the frame ll. view_m insets ll by 2% of the
        // screen height from the top and 5% of the width from the left.
        val viewWrapper = FrameLayout(context)
        // viewlayout becomes the root's own layout params; its size is set in the promotion branch
        // below.
        val viewlayout = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val view_m = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view_m.gravity = Gravity.LEFT
        view_m.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.02).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        view_m.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.05).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        //促销时间栏
        val promView = FrameLayout(context)
        //1.VIP外部－白色背景
        val viewWrapper2 = FrameLayout(context)
        //价格说明栏
        val viewWrapper3 = FrameLayout(context)
        // viewWrapper_Inner_layout sizes the promotion strip, and viewWrapper4_layout sizes the
        // main panel viewWrapper2.
        val viewWrapper_Inner_layout = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val viewWrapper4_layout= FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The 1 px left margin and the 2 px trimmed from the width leave a one-pixel gap on each
        // side, where the 1 px stroke of ll's background stays visible. Example: 972 - 2 = 970 px
        // wide, starting at x = 1.
        viewWrapper4_layout.leftMargin = 1
        viewWrapper4_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.9).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() - 2
        // Main panel height is 10% of the screen height: 78 dp, or 234 px, at dHeight 780.
        viewWrapper4_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.1).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        // viewWrapper3_layout places the price-detail row under the main panel. Its top margin
        // depends on the branch, and its size is filled in near the end.
        val viewWrapper3_layout = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // select_stroke becomes ll's stroked background and normal_stroke the price-detail row's
        // background. Their colours are set per branch and their corner radii near the end.
        val select_stroke = GradientDrawable() //边框变色
        val normal_stroke = GradientDrawable() //创建drawable
        //2.内部-边框
        val ll= FrameLayout(context)

        // Plan name on the left of the main panel. setTextSize takes sp here, so text scales with
        // screen height: 0.025 of dHeight 780 is 19.5 sp.
        var textview0: TextView? = TextView(context)
        textview0!!.setText(info.name)
        textview0!!.setGravity(Gravity.CENTER_VERTICAL)
        textview0!!.setTextSize((dHeight * 0.025).toFloat())
        textview0!!.setTextColor(Color.parseColor("#000000"))
        var textview_layout0 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textview_layout0.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.05).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        // The name spans 5% to 65% of the width, so it reaches under the price view that starts at
        // 45%. FrameLayout draws the later-added child on top.
        textview_layout0.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.6).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() -2

        textview_layout0.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.1).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        viewWrapper2.addView(textview0, textview_layout0);

        var textview1: TextView? = TextView(context)
        // Sale price with the ¥ sign. Its colour comes later from typeindex and may then be
        // replaced by the promotion colour.
        textview1!!.setText("¥" + info.sale_price.toString())
        textview1!!.setGravity(Gravity.CENTER)
        textview1!!.setTextSize((dHeight * 0.03).toFloat())
        var textview_layout1 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        textview_layout1.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.45).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        textview_layout1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() - 2

        textview_layout1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.1).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        viewWrapper2.addView(textview1, textview_layout1)

        // Reads the stored user level as a string. An empty string or a value below 1 leaves
        // userVP at 0. A value that is not a whole number makes toInt throw NumberFormatException.
        val localVP = CommUrlApi.getLocalKV(context, "user_level")
        var userVP: Int = 0
        if((localVP != "") && (localVP.toInt() >= 1)) {
            userVP = localVP.toInt()
        }
        val textview2: TextView = TextView(context)
        textview2.setText("开通")
        Log.e("TAG", "VIP:" + localVP + ", l:" + info.level)
        // The label starts as "开通" and changes only for a stored level of 2 or more: equal to the
        // plan's level gives "续费", lower gives "升级", higher keeps "开通". Example: stored "3" with
        // plan level 3 gives "续费", with level 5 gives "升级", with level 2 gives "开通"; stored "1"
        // always gives "开通".
        if(userVP >= 2) {
            if(userVP == info.level) {
                textview2.setText("续费")
            } else {
                if(userVP < info.level) {
                    textview2.setText("升级")
                }
            }
        }

        textview2.setGravity(Gravity.CENTER)
        textview2.setTextSize((dHeight * 0.018).toFloat())
        textview2.setTextColor(Color.parseColor("#FFFFFF"))

        // The button sits at 65% of the width, centred vertically in the panel. It is 20% of the
        // width wide (less 2 px) and 4.8% of the screen height tall.
        val textview_layout2 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textview_layout2.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.65 * dWidth).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        textview_layout2.gravity = Gravity.CENTER_VERTICAL
        textview_layout2.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() - 2

        textview_layout2.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.048).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        var stroke_drawable = GradientDrawable() //创建drawable

        // Base accent colour: typeindex 0 gets orange, any other value purple, for both the button
        // fill and the sale price. A promotion row overwrites both below.
        if(info.typeindex==0){
            shadowColor = "#FF720B"
            stroke_drawable.setColor(Color.parseColor(shadowColor))
            textview1!!.setTextColor(Color.parseColor(shadowColor))
        } else{
            shadowColor = "#CE0BFF"
            stroke_drawable.setColor(Color.parseColor(shadowColor))
            textview1!!.setTextColor(Color.parseColor(shadowColor))
        }

        // The button's corner radius is 2.4% of the screen height plus 2 px, just over half the
        // button's 4.8% height, so its ends come out fully round. Example: dHeight 780 gives 56 +
        // 2 = 58 px against a button 112 px tall.
        margin_Top = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.024).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        stroke_drawable.cornerRadius = (margin_Top + 2).toFloat()
        textview2!!.setBackground(stroke_drawable)
        viewWrapper2.addView(textview2, textview_layout2)

        //Origin price
        var textview3: TextView? = TextView(context)
        // Original price in grey at the left of the price-detail row; the strike-through is added
        // below.
        textview3!!.setText("¥" + info.old_price.toString())
        textview3!!.setGravity(Gravity.CENTER_VERTICAL)
        textview3!!.setTextSize((dHeight * 0.015).toFloat())
        textview3!!.setTextColor(Color.parseColor("#CCCCCC"))

        var textview_layout3 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        textview_layout3.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.05).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        textview_layout3.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() - 2

        textview_layout3.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.04).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        var paint0 = textview3!!.getPaint()
        // Strike-through is added to the paint's own flags, so anti-aliasing and the rest stay.
        paint0.setFlags(paint0.getFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
        viewWrapper3.addView(textview3, textview_layout3)

        //Saved price
        var textview4: TextView? = TextView(context)
        // The saving is old_price minus sale_price, so a sale price above the old price gives a
        // negative figure.
        textview4!!.setText("立省¥" + (info.old_price-info.sale_price).toString())
        textview4!!.setGravity(Gravity.CENTER_VERTICAL)
        textview4!!.setTextSize((dHeight * 0.018).toFloat())
        textview4!!.setTextColor(Color.parseColor("#00D569"))
        var textview_layout4 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        textview_layout4.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * dWidth).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        textview_layout4.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() - 2

        textview_layout4.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.04).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        viewWrapper3.addView(textview4, textview_layout4);

        //MID Descript
        var textview5: TextView? = TextView(context)
        // mid_desc fills the middle slot of the detail row (30% to 65% of the width), and
        // right_desc fills the right slot (65% to 85%).
        textview5!!.setText(info.mid_desc)
        textview5!!.setGravity(Gravity.CENTER)
        textview5!!.setTextSize((dHeight * 0.015).toFloat())
        textview5!!.setTextColor(Color.parseColor("#FF6C00"))
        var textview_layout5 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        textview_layout5.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.3).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        textview_layout5.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.35 * dWidth).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() - 2

        textview_layout5.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.04).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        viewWrapper3.addView(textview5, textview_layout5);

        //Right Descript
        var textview6: TextView = TextView(context)
        textview6!!.setText(info.right_desc)
        textview6!!.setGravity(Gravity.CENTER)
        textview6!!.setTextSize((dHeight * 0.015).toFloat())
        textview6!!.setTextColor(Color.parseColor("#00D569"))

        var textview_layout6 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        textview_layout6.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.65 * dWidth).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()

        textview_layout6.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.2).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() - 2

        textview_layout6.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.04).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        viewWrapper3.addView(textview6, textview_layout6);

        // top offset of the main panel inside the bordered frame
        val promView_H: Float
        // promView_H is assigned exactly once in each branch, as Kotlin requires for the val. With
        // isprom 1, insale 1 picks pink with a light pink panel, and any other insale picks grey
        // with a grey panel. Either way the choice overrides the typeindex colour of the button
        // and price and strokes the frame in the same colour.
        if(info.isprom == 1) {
            if(info.insale==1) {
                shadowColor = "#FE5674"
                stroke_drawable.setColor(Color.parseColor(shadowColor))
                textview1!!.setTextColor(Color.parseColor(shadowColor))
                select_stroke.setColor(Color.parseColor(shadowColor))
                select_stroke.setStroke(1, Color.parseColor(shadowColor))
                viewWrapper2.setBackgroundColor(Color.parseColor("#FFF4F6"))
            } else {
                shadowColor = "#999999"
                stroke_drawable.setColor(Color.parseColor(shadowColor))
                textview1!!.setTextColor(Color.parseColor(shadowColor))
                select_stroke.setColor(Color.parseColor(shadowColor))
                select_stroke.setStroke(1, Color.parseColor(shadowColor))
                viewWrapper2.setBackgroundColor(Color.parseColor("#CCCCCC"))
            }

            //iCON-时钟
            var iv3 : ImageView= ImageView(context)
            // Clock icon in the strip, 15% in from the left: a square with sides of 2.5% of the
            // screen height, the width 2 px narrower.
            iv3.setImageResource(R.drawable.clock)
            var  viewlayout_3= FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            viewlayout_3.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.0125).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()

            viewlayout_3.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.15 * dWidth).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()

            viewlayout_3.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.025).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt() - 2

            viewlayout_3.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.025).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()
            promView.addView(iv3, viewlayout_3)

            // insale_desc text in the strip. It starts at 22% of the width and is as tall as the
            // strip, 5% of the screen height.
            var textview7: TextView? = TextView(context)
            textview7!!.setText(info.insale_desc)
            textview7!!.setGravity(Gravity.CENTER_VERTICAL)
            textview7!!.setTextColor(Color.parseColor("#FFFFFF"))
            var textview_layout7 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            textview_layout7.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.22 * dWidth).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()

            textview_layout7.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dWidth * 0.6).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt() - 2

            textview_layout7.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.05).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()
            promView.addView(textview7, textview_layout7)

            // Tags the row root so that code holding the row can reach this text later; rows
            // without a promotion get no tag.
            val holder2 = ViewHolder()
            holder2.mTextView = textview7
            viewWrapper.tag = holder2
            // Promotion layout, as fractions of screen height: root 21%, frame 19%, strip 5%, main
            // panel from 5% to 15%. The detail row runs from 15% minus 1 px and is 4% plus 1 px
            // tall, so it ends exactly at the frame's 19%.
            viewlayout.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dWidth,
                context.getResources().getDisplayMetrics()
            ).toInt()
            viewlayout.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.21).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()

            ll.setBackgroundColor(Color.parseColor("#FF0000"))
            view_m.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dWidth * 0.9).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()
            view_m.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.19).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()
            promView_H = (dHeight * 0.05).toFloat()
            viewWrapper_Inner_layout.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dWidth * 0.9).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()
            // The strip is 5% of the screen height: 39 dp, or 117 px, at dHeight 780.
            viewWrapper_Inner_layout.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                promView_H,context.getResources().getDisplayMetrics()
            ).toInt()
            normal_stroke.setColor(Color.parseColor("#FFFFFF"))
            // The strip is the frame's first child, added ahead of the panel and detail row that
            // are added after the branch.
            ll.addView(promView, viewWrapper_Inner_layout)

            // The detail row begins where the panel ends (10% below the strip) less 1 px, so its
            // top edge covers the panel's last pixel row.
            viewWrapper3_layout.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.1).toFloat() + promView_H,
                context.getResources().getDisplayMetrics()
            ).toInt() - 1
        } else {
            // Without a promotion, the frame gets a grey 1 px stroke and the panel a white
            // background. The root is 16% of the screen height and the frame 14%.
            select_stroke.setColor(Color.parseColor("#CCCCCC"))
            select_stroke.setStroke(1, Color.parseColor("#CCCCCC"))
            ll.setBackgroundColor(Color.parseColor("#00FF00"))
            view_m.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dWidth * 0.9).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()
            view_m.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.14).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()
            viewlayout.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dWidth,
                context.getResources().getDisplayMetrics()
            ).toInt()
            viewlayout.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.16).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt()

            viewWrapper2.setBackgroundColor(Color.parseColor("#FFFFFF"))
            normal_stroke.setColor(Color.parseColor("#F3F8FA"))
            // With no strip, the detail row sits at 10% of the screen height less 1 px, and ends
            // at 14%, the bottom of the frame.
            val exView_H = 0f
            viewWrapper3_layout.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.1).toFloat() + exView_H,
                context.getResources().getDisplayMetrics()
            ).toInt() - 1 //上下分割线

            // The panel's background is white with only the top corners rounded. The radius is 1%
            // of the screen height plus 2 px: 7.8 dp is 23 px at dHeight 780, so 25 px.
            var mainView_R = GradientDrawable() //创建drawable
            // Here promView_H is only a 1 dp top margin for the panel, since no strip exists.
            promView_H = 1f
            margin_Top = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (dHeight * 0.01).toFloat(),
                context.getResources().getDisplayMetrics()
            ).toInt() + 2
            mainView_R.setColor(Color.parseColor("#FFFFFF"))
            mainView_R.cornerRadii = floatArrayOf(
                margin_Top.toFloat(),margin_Top.toFloat(), //TOP-LEFT
                margin_Top.toFloat(),margin_Top.toFloat(), //TOP-RIGHT
                0f, 0f, //BOTTOM-RIGHT
                0f, 0f //BOTTOM-LEFT
            )
            viewWrapper2.setBackground(mainView_R)
        }

        // The panel's top margin is the strip height on promotion rows (39 dp at dHeight 780) and
        // 1 dp otherwise.
        viewWrapper4_layout.topMargin =TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            promView_H,
            context.getResources().getDisplayMetrics()
        ).toInt()

        viewWrapper.layoutParams = viewlayout

        // The frame's bottom corners use 1% of the screen height with no extra 2 px, e.g. 23 px at
        // dHeight 780, while the detail row's bottom corners below add 2 px.
        margin_Top = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.01).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt()
        select_stroke.cornerRadii = floatArrayOf(
            0f, 0f, //TOP-LEFT
            0f, 0f, //TOP-RIGHT
            margin_Top.toFloat(), margin_Top.toFloat(), //BOTTOM-RIGHT
            margin_Top.toFloat(), margin_Top.toFloat() //BOTTOM-LEFT
        )
        ll.setBackground(select_stroke)

        //圆角裁剪
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, ll is clipped to a rounded rectangle so its children cannot paint
            // past the corners. The radius dHeight * 0.02 is passed straight in as pixels, e.g.
            // 15.6 px at dHeight 780. Older versions draw the children unclipped.
            ll.setOutlineProvider(object: ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    if (outline != null) {
                        outline.setRoundRect(
                            0,0,
                            view!!.getWidth(),view.getHeight(),
                            (dHeight * 0.02).toFloat())
                    }
                }
            })
            ll.setClipToOutline(true)
        }

        // Within ll, children added later draw over earlier ones, so the detail row added last
        // lies on top where it meets the panel.
        viewWrapper.addView(ll, view_m)
        ll.addView(viewWrapper2, viewWrapper4_layout);

        // Same 1 px inset and 2 px trim as the panel. The extra 1 px of height offsets the row's
        // top being 1 px higher, so it still ends 4% of the screen height below the panel's end.
        viewWrapper3_layout.leftMargin = 1
        viewWrapper3_layout.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (dWidth * 0.9).toFloat(),context.getResources().getDisplayMetrics()).toInt() - 2
        viewWrapper3_layout.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.04).toFloat(),context.getResources().getDisplayMetrics()).toInt() + 1

        margin_Top = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (dHeight * 0.01).toFloat(),
            context.getResources().getDisplayMetrics()
        ).toInt() + 2
        // The detail-row background has only its bottom corners rounded. It is white on promotion
        // rows and #F3F8FA otherwise.
        normal_stroke.cornerRadii = floatArrayOf(
            0f, 0f, //TOP-LEFT
            0f, 0f, //TOP-RIGHT
            margin_Top.toFloat(), margin_Top.toFloat(), //BOTTOM-RIGHT
            margin_Top.toFloat(), margin_Top.toFloat() //BOTTOM-LEFT
        )
        viewWrapper3.setBackground(normal_stroke)

        ll.addView(viewWrapper3, viewWrapper3_layout)
        // The finished root is returned without a parent; the list attaches it using viewlayout's
        // size.
        return viewWrapper
    }

    /**
     * Holds only the promotion strip's text view and is set only on promotion rows.
     */
    class ViewHolder {
        lateinit var mTextView: TextView
    }

}
