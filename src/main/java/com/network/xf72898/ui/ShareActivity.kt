/*
 * Builds a referral screen in code on top of the layout_share layout: a rounded panel with the
 * user's own code, a field for binding a referrer's code, a counter of referrals and coins, a QR
 * code for a share link, and buttons to save that code or copy a link. Display values come from
 * stored string preferences, and three AsyncTask classes fetch account info, rule tables and the
 * bind result on a thread pool, then call back into the activity in onPostExecute to refresh the
 * counter, the rules overlay or the bind controls. onCreate must run layout_init before it wires
 * listeners or calls updateUI, because those touch lateinit views created there. rules_frame must
 * exist before RulesTask finishes, and loading_layout must run before showLoading is used. The two
 * full-screen overlays are added last, so they sit above every panel view.
 */
package com.network.xf72898.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.network.xf72898.R

import java.io.File
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Apart from the back button and the myshare container taken from the layout, every view is
 * created here and attached with addContentView, so each one is placed by its own FrameLayout
 * margins and gravity rather than by a parent layout.
 */
class ShareActivity : BaseActivity() {

    /**
     * A missing key yields the empty string, and several callers treat that empty string as "not
     * set" (for example recomm_code, api_share, rules and colors).
     */
    fun getLocalKV(context: Context, key: String): String {
        val sharedPreferences = context.getSharedPreferences("com.sub.shaowsocks",
                Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, "")
    }

    /**
     * commit() writes synchronously on the calling thread, so the value is persisted before this
     * returns.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPreferences = context.getSharedPreferences("com.sub.shaowsocks",
                Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Only when write permission is missing does it request both storage permissions, with request
     * code 1; the request is asynchronous, so the caller carries on before the user answers.
     */
    fun reqPermission(context: Context) {

        var mPermissionList = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)

        var permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有该权限则申请
            Log.e("TAG", "ActivityCompat.requestPermissions")
            ActivityCompat.requestPermissions(this@ShareActivity, mPermissionList, 1)
        }
    }

    /**
     * Every size and margin is a fraction of the screen size in dp, turned back into pixels with
     * applyDimension. For example, a 1080 px wide screen at density 3 gives screen_width_dp 360,
     * so the panel is 324 dp (972 px) wide, 180 dp tall and 61.2 dp from the top.
     */
    fun layout_init() {
        // Dividing pixels by density gives dp, so the later fractions look the same across
        // densities.
        val screen_width_dp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height_dp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val context = this
        val codePanel = ImageView(context)

        var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // height is reused further down to place the QR code and the two buttons below the panel,
        // so changing it moves them too.
        val height = screen_width_dp * 0.5
        val width = screen_width_dp * 0.9
        // The top margin of 0.17 width is shared by the info label and the rule link, which keeps
        // their tops aligned with the panel's top edge.
        layoutParams.setMargins(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.17).toFloat(), resources
                        .displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                width.toFloat(),
                resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                height.toFloat(),
                resources.displayMetrics).toInt()
        // Views added later are drawn above earlier ones in the content frame, so adding the panel
        // first keeps the labels on top of its blue background.
        addContentView(codePanel, layoutParams)

        val gradientDrawable = GradientDrawable()
        val corner_redius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.02).toFloat(), resources.displayMetrics).toInt()

        gradientDrawable.setColor(Color.parseColor("#4FC9FB"))
        gradientDrawable.cornerRadius = corner_redius.toFloat()
        codePanel.background = gradientDrawable

        val shareInfoTxt = TextView(context)
        shareInfoTxt.text = "推广信息"
        shareInfoTxt.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        // The textSize setter takes sp, so labels scale with the screen width; at 360 dp this
        // heading is 18 sp.
        shareInfoTxt.textSize = (screen_width_dp * 0.05).toFloat()
        shareInfoTxt.gravity = Gravity.CENTER_VERTICAL
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // The left margin of 0.13 width is shared by the three labels, which stack at top offsets
        // of 0.17, 0.325 and 0.45 width.
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.13).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.17).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.3).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.15).toFloat(), resources.displayMetrics).toInt()
        addContentView(shareInfoTxt, layoutParams)

        val shareCodeTxt = TextView(context)
        shareCodeTxt.text = "推广码"
        shareCodeTxt.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        shareCodeTxt.textSize = (screen_width_dp * 0.045).toFloat()
        shareCodeTxt.gravity = Gravity.CENTER_VERTICAL
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.13).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.325).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.15).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.1).toFloat(), resources.displayMetrics).toInt()
        addContentView(shareCodeTxt, layoutParams)

        val shareMemTxt = TextView(context)
        shareMemTxt.text = "推荐人"
        shareMemTxt.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        shareMemTxt.textSize = (screen_width_dp * 0.045).toFloat()
        shareMemTxt.gravity = Gravity.CENTER_VERTICAL
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.13).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.45).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.15).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.1).toFloat(), resources.displayMetrics).toInt()
        addContentView(shareMemTxt, layoutParams)
        // The rule icon sits at 0.535 width, just left of the rule link at 0.575, and is 0.055
        // width square.
        val rulePanel = ImageView(context)
        rulePanel.setImageResource(R.drawable.rule)
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.535).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.22).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.055).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.055).toFloat(), resources.displayMetrics).toInt()

        addContentView(rulePanel, layoutParams)

        val ruleLinkTxt = TextView(context)
        ruleLinkTxt.text = "查看推广规则"
        ruleLinkTxt.setTextColor(Color.rgb(255, 255, 0))
        // Unlike most labels, this text size follows the screen height (0.025 of it, 16 sp on a
        // 640 dp tall screen).
        ruleLinkTxt.textSize = (screen_height_dp * 0.025).toFloat()
        ruleLinkTxt.gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.575).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.17).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.35).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.15).toFloat(), resources.displayMetrics).toInt()
        addContentView(ruleLinkTxt, layoutParams)

        // rules_frame is only assigned later in onCreate, but the listener reads it only when
        // tapped, after onCreate has returned, so the lateinit field is set by then.
        ruleLinkTxt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rules_frame.visibility = View.VISIBLE
            }
        })
        // The code is read once here, and the copy handler below copies this captured value rather
        // than re-reading preferences.
        val shareCode = getLocalKV(context, "code")
        val codeTxt = EditText(context)
        codeTxt.setText(shareCode)
        codeTxt.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        codeTxt.textSize = (screen_width_dp * 0.036).toFloat()
        codeTxt.gravity = Gravity.CENTER
        codeTxt.setSingleLine()
        // With the key listener removed, keyboard input no longer changes the field, so it only
        // shows the user's own code.
        codeTxt.setKeyListener(null)
        codeTxt.setPadding(0, 0, 0, 0)
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.32).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.335).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.34).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.085).toFloat(), resources.displayMetrics).toInt()

        val gradientDrawable1 = GradientDrawable()
        gradientDrawable1.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.045).toFloat(), resources
                .displayMetrics).toInt().toFloat())
        gradientDrawable1.setColor(Color.parseColor("#20000000"))
        codeTxt.background = gradientDrawable1

        addContentView(codeTxt, layoutParams)

        // setCommText is a field because updateNum and BindTask hide it once a referrer has been
        // bound.
        setCommText = TextView(context)
        setCommText.text = "绑定"
        setCommText.setTextColor(Color.rgb(0xff, 0xff, 0x00))
        setCommText.textSize = (screen_width_dp * 0.035).toFloat()
        setCommText.gravity = Gravity.CENTER
        // A stored recomm_code means a referrer is already bound; the check below then locks the
        // input field and hides the bind button, and updateNum repeats the same check after each
        // refresh.
        var rmcm = getLocalKV(context, "recomm_code")

        myRecommEdit = EditText(context)
        myRecommEdit.setHint("输入对方推广码")
        myRecommEdit.setHintTextColor(Color.parseColor("#80FFFFFF"))
        myRecommEdit.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        myRecommEdit.textSize = (screen_width_dp * 0.036).toFloat()
        myRecommEdit.gravity = Gravity.CENTER
        myRecommEdit.setSingleLine()
        // The caps flag only asks the keyboard for capital letters; pasted text keeps its case.
        myRecommEdit.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)

        if (rmcm != "") {
            myRecommEdit.setText(rmcm)
            myRecommEdit.keyListener = null
            setCommText.visibility = View.GONE
        }
        myRecommEdit.setPadding(0, 0, 0, 0)

        // An empty field shows a "referrer cannot be empty" toast. Otherwise the loading overlay
        // is shown and BindTask starts; BindTask reads the field's text itself rather than
        // receiving it as a parameter.
        setCommText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var myRecommEdit_int = myRecommEdit.text.toString()
                if (myRecommEdit_int == "") {
                    Toast.makeText(this@ShareActivity,
                            "推广人不能为空",
                            Toast.LENGTH_SHORT).show()
                } else {
                    showLoading("提交中..")
                    // THREAD_POOL_EXECUTOR lets the bind request run alongside InfoTask and
                    // RulesTask, instead of queueing behind them on AsyncTask's default serial
                    // executor.
                    BindTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this@ShareActivity)
                }
            }
        })

        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // The referrer field sits at the same 0.32 width column as the code field above it (0.335
        // width down), one row lower at 0.46 width.
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.32).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.46).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.34).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.085).toFloat(), resources.displayMetrics).toInt()

        val gradientDrawable2 = GradientDrawable()
        gradientDrawable2.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.045).toFloat(), resources
                .displayMetrics).toInt().toFloat())
        gradientDrawable2.setColor(Color.parseColor("#20000000"))
        myRecommEdit.background = gradientDrawable2

        addContentView(myRecommEdit, layoutParams)

        val copyText = TextView(context)
        copyText.text = "复制"
        copyText.setTextColor(Color.rgb(0xff, 0xff, 0x00))
        copyText.textSize = (screen_width_dp * 0.04).toFloat()
        copyText.gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // The copy button starts at 0.7 width, to the right of the code field, which ends at 0.32
        // + 0.34 = 0.66 width.
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.7).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.34).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.18).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.075).toFloat(), resources.displayMetrics).toInt()

        val gradientDrawable3 = GradientDrawable()
        gradientDrawable3.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.0375).toFloat(), resources
                .displayMetrics).toInt().toFloat())
        // The 2 px yellow stroke with no fill colour draws an outlined button; the bind button
        // below uses the same style.
        gradientDrawable3.setStroke(2, Color.parseColor("#FFFF00"))
        copyText.background = gradientDrawable3

        addContentView(copyText, layoutParams)
        copyText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val mClipData = ClipData.newPlainText("Label", shareCode)
                cm.setPrimaryClip(mClipData)
                Toast.makeText(this@ShareActivity, "推广码已复制", Toast.LENGTH_SHORT).show()
            }
        })

        // These params and the drawable below belong to setCommText, which is only added to the
        // screen after its background has been set.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.7).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.465).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.18).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.075).toFloat(), resources.displayMetrics).toInt()

        val gradientDrawable4 = GradientDrawable()
        gradientDrawable4.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.0375).toFloat(), resources
                .displayMetrics).toInt().toFloat())
        gradientDrawable4.setStroke(2, Color.parseColor("#FFFF00"))
        setCommText.background = gradientDrawable4

        addContentView(setCommText, layoutParams)

        val countPanel = ImageView(context)
        countPanel.setImageResource(R.drawable.count)
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.12).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.59).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.05).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.05).toFloat(), resources.displayMetrics).toInt()

        addContentView(countPanel, layoutParams)

        // sharecode_txt starts blank; updateNum fills it with the referral count and coin total.
        sharecode_txt = TextView(context)
        sharecode_txt.text = ""
        sharecode_txt.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        sharecode_txt.textSize = (screen_height_dp * 0.021).toFloat()
        sharecode_txt.gravity = Gravity.CENTER_VERTICAL
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.18).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.57).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.7).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.08).toFloat(), resources.displayMetrics).toInt()

        addContentView(sharecode_txt, layoutParams)

        var get_commicode = TextView(context)
        get_commicode.text = "如何获得?"
        get_commicode.setTextColor(Color.parseColor("#00FF00"))
        get_commicode.textSize = (screen_width_dp * 0.04).toFloat()
        get_commicode.gravity = Gravity.CENTER_VERTICAL
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.73).toFloat(), resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.57).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.2).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.08).toFloat(), resources.displayMetrics).toInt()
        // This link opens the same rules overlay as the rule link near the top of the panel.
        get_commicode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rules_frame.visibility = View.VISIBLE
            }
        })
        addContentView(get_commicode, layoutParams)
        // The QR view is centred below the panel: its top is height + 0.12 screen height, and it
        // is a square 0.35 screen height wide. On a 360 x 640 dp screen that is a 224 dp square
        // starting 256.8 dp down.
        qrcodeView = ImageView(context)
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (height + screen_height_dp * 0.12).toFloat(),
                        resources.displayMetrics).toInt(),
                0,
                0)

        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        // updateUI encodes its bitmap with the same 0.35 height formula, so the bitmap's pixel
        // size matches this view.
        val qr_size = (screen_height_dp * 0.35).toFloat()
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                qr_size, resources
                .displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                qr_size, resources
                .displayMetrics).toInt()
        addContentView(qrcodeView, layoutParams)
        saveQr = TextView(context)
        saveQr.text = "保存二维码"
        saveQr.setTextColor(Color.rgb(247, 106, 10))
        saveQr.textSize = (screen_height_dp * 0.022).toFloat()
        saveQr.gravity = Gravity.CENTER
        saveQr.setBackgroundResource(R.drawable.text_border)
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // With CENTER_HORIZONTAL gravity, the left margin shifts the view off centre: -0.23 width
        // moves this button left, and +0.23 moves the copy-link button right, making a pair. Both
        // sit at height + 0.5 screen height, for example 500 dp down on a 360 x 640 dp screen.
        layoutParams.setMargins(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (-screen_width_dp * 0.23).toFloat(), resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height + screen_height_dp * 0.5).toFloat(), resources.displayMetrics).toInt(), 0, 0)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width_dp * 0.36).toFloat(), resources
                .displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * screen_height_dp).toFloat(), resources
                .displayMetrics).toInt()
        addContentView(saveQr, layoutParams)

        copyLink = TextView(context)
        copyLink.text = "复制链接"
        copyLink.setTextColor(Color.rgb(247, 106, 10))
        copyLink.textSize = (screen_height_dp * 0.022).toFloat()
        copyLink.gravity = Gravity.CENTER
        copyLink.setBackgroundResource(R.drawable.text_border)
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width_dp * 0.23).toFloat(), resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height + screen_height_dp * 0.5).toFloat(), resources.displayMetrics).toInt(), 0, 0)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width_dp * 0.36).toFloat(), resources
                .displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * screen_height_dp).toFloat(), resources
                .displayMetrics).toInt()
        addContentView(copyLink, layoutParams)
    }

    /**
     * Builds the "promoted N people, M coins in total" line from share_num and share_mz, so unset
     * values leave the numbers blank. Called from updateUI, InfoTask and BindTask after the stored
     * values may have changed. It then re-applies the referrer lock used in layout_init.
     */
    fun updateNum() {
        val context = this
        var share_num = getLocalKV(context, "share_num")
        var share_mz = getLocalKV(context, "share_mz")
        sharecode_txt.text = "已推广" + share_num + "人,共" + share_mz + "个金币"
        var rmcm = getLocalKV(context, "recomm_code")
        if (rmcm != "") {
            myRecommEdit.setText(rmcm)
            myRecommEdit.keyListener = null
            setCommText.visibility = View.GONE
        }
    }

    /**
     * Makes the on-screen share URL from the stored api_share base (or a built-in default when
     * none is stored), then "/redirect?code=" and the user's code, encodes it with the c0 drawable
     * as the centre logo, and refreshes the counter.
     */
    fun updateUI() {
        val context = this
        var api_share_o = getLocalKV(context, "api_share")
        api_share_o = if (api_share_o == "")
            "https://www.share-host.example"
        else
            api_share_o
        // api_share is also overwritten by the save and copy-link handlers with other stored
        // values, so the field holds whichever of them was set last.
        api_share = api_share_o + "/redirect?code=" + getLocalKV(context, "code")
        var w = this.resources.displayMetrics.widthPixels
        var scale = this.resources.displayMetrics.density
        var dp = this.resources.displayMetrics.heightPixels / this.resources.displayMetrics.density

        // The bitmap side is 0.35 of the screen height in dp, in pixels: a 1920 px tall screen at
        // density 3 gives 640 dp, so 224 dp, which is a 672 x 672 px code.
        var api_url_w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (0.35 * dp).toFloat(), this.resources.displayMetrics).toInt()
        var api_url_h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (0.35 * dp).toFloat(), this.resources.displayMetrics).toInt()
        var file_path = android.os.Environment.getExternalStorageDirectory().toString() +
                File.separator +
                "sub" +
                File.separator +
                api_share_o
        var png = BitmapFactory.decodeResource(context.resources, R.drawable.c0)
        // On a failed encode, the returned bitmap is the logo itself, so the logo appears where
        // the code would be.
        var bitmap = QRCodeUtil.createQRImage(api_share, api_url_w, api_url_h, png, file_path)
        qrcodeView.setImageBitmap(bitmap)
        updateNum()
    }

    /**
     * Stateless helpers held in a companion object, so callers use QRCodeUtil.createQRImage
     * without an instance.
     */
    class QRCodeUtil {
        companion object {

            /**
             * 创建二维码
             */
            fun createQRImage(content: String, widthPix: Int, heightPix: Int, logoBm: Bitmap, filePath: String): Bitmap {
                try {
                    //配置参数
                    val hashMap = HashMap<EncodeHintType, Any>()
                    hashMap.put(EncodeHintType.CHARACTER_SET, "utf-8")
                    // 容错级别
                    hashMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
                    // The hints set UTF-8 text and error correction level H, the highest QR level,
                    // which tolerates the most damaged area; that helps the code stay readable
                    // with a logo drawn over its centre. Any exception from encoding or drawing is
                    // caught below.
                    val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hashMap)
                    val pixels = IntArray(widthPix * heightPix)
                    //下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
                    for (y in 0 until heightPix) {
                        for (x in 0 until widthPix) {
                            if (bitMatrix.get(x, y)) {
                                // The hex literal is a Long in Kotlin; toInt() keeps the bit
                                // pattern, giving opaque black (and opaque white below).
                                pixels[y * widthPix + x] = 0xff000000.toInt()  // 黑点
                            } else {
                                pixels[y * widthPix + x] = 0xffffffff.toInt()  // 白点
                            }
                        }
                    }
                    Log.e("TAG", widthPix.toString())
                    Log.e("TAG", heightPix.toString())
                    //生成二维码图片的格式，使用ARGB_8888
                    var bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
                    // The stride equals widthPix because the array has no padding between rows.
                    bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)
                    // 拼接logo
                    bitmap = addLogo(bitmap, logoBm)
                    return bitmap
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The logo bitmap is returned instead of a code when encoding fails, for example on
                // empty content.
                return logoBm
            }


            /**
             * 在二维码中间添加Logo图案
             * @param src 二维码
             * @param logo logo图
             */
            fun addLogo(src: Bitmap, logo: Bitmap): Bitmap {
                // 获取图片的宽高
                val srcWidth = src.width
                val srcHeight = src.height

                val logoWidth = logo.width
                val logoHeight = logo.height

                // The scale makes the logo one fifth of the code's width while keeping its aspect
                // ratio: a 672 px code and a 192 px logo give 672 / 5 / 192 = 0.7, so the logo is
                // drawn 134.4 px wide.
                var scaleFactor: Float = ((srcWidth * 1f) / 5 / logoWidth).toFloat()

                // A zero-sized logo leaves the code unchanged.
                if (logoWidth == 0 || logoHeight == 0) {
                    return src
                }
                var endBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                try {
                    var canvas = Canvas(endBitmap)
                    canvas.drawBitmap(src, 0f, 0f, null)
                    // Because the pivot is the canvas centre, a logo placed at the centred
                    // position in unscaled coordinates stays centred after scaling.
                    canvas.scale(scaleFactor, scaleFactor, srcWidth / 2f, srcHeight / 2f)
                    canvas.drawBitmap(logo,
                            (srcWidth - logoWidth) / 2f,
                            (srcHeight - logoHeight) / 2f,
                            null)
                    canvas.save()
                    canvas.restore()
                } catch (e: Exception) {
                    endBitmap = null
                    e.stackTrace
                }
                return endBitmap
            }
        }
    }

    private lateinit var myshare: FrameLayout

    /**
     * The lateinit fields below are assigned in onCreate, layout_init or loading_layout; reading
     * one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var api_share: String
    /**
     * These views are read by click handlers and by the tasks' onPostExecute, so layout_init has
     * to have run before any of those fire.
     */
    private lateinit var setCommText: TextView
    private lateinit var copyLink: TextView
    private lateinit var saveQr: TextView
    private lateinit var sharecode_txt: TextView
    /**
     * Bound to R.id.shareback in onCreate; tapping it finishes the activity.
     */
    private lateinit var loadingClose: ImageView
    /**
     * loading_node_bg and _progress_tip_text are built by loading_layout and used by showLoading
     * and hideLoading.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var _progress_tip_text: TextView
    /**
     * rules_frame is created in onCreate after updateUI; RulesTask fills it through UpdateRules,
     * and the rule links toggle its visibility.
     */
    private lateinit var rules_frame: FrameLayout
    private lateinit var qrcodeView: ImageView
    private lateinit var myRecommEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_share)
        loadingClose = findViewById(R.id.shareback)
        myshare = findViewById(R.id.myshare)
        // layout_init must come before the listener setup below, because saveQr and copyLink are
        // lateinit views it creates.
        layout_init()
        loadingClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Encodes the stored api_share_qr value (not the URL shown on screen) as a 250 x 250 px
        // code with the launcher icon as logo, then saves it to the gallery.
        saveQr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                reqPermission(this@ShareActivity)
                api_share = getLocalKV(this@ShareActivity, "api_share_qr")
                var file_path = android.os.Environment.getExternalStorageDirectory().toString() +
                        File.separator +
                        "sub" +
                        File.separator +
                        api_share
                val bitmap_url = api_share
                var png = BitmapFactory.decodeResource(this@ShareActivity.resources, R.mipmap.ic_launcher)
                var bitmap = QRCodeUtil.createQRImage(bitmap_url, 250, 250, png, file_path)
                // The code image is written to the system gallery through MediaStore, which gives
                // null when it could not be saved.
                if (MediaStore.Images.Media.insertImage(contentResolver, bitmap, "title", "description") != null)
                    Toast.makeText(this@ShareActivity, "二维码已保存到相册", Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(this@ShareActivity, "二维码保存失败", Toast.LENGTH_SHORT).show()
            }
        })
        copyLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The copied text is the stored share text (or a built-in promotional sentence
                // when none is stored), a space, then the stored api_share_url value.
                api_share = getLocalKV(this@ShareActivity, "api_share_url")
                var api_share_text = getLocalKV(this@ShareActivity, "api_share_text")
                api_share_text = if ("" == api_share_text)
                    "撸油管、刷INS、访推特,完美支持高清1080P视频,无任何流量限制,真正免费的加速器"
                else
                    api_share_text
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                var mClipData = ClipData.newPlainText("Label", api_share_text + " " + api_share)
                cm.setPrimaryClip(mClipData)
                Toast.makeText(this@ShareActivity, "分享链接已复制", Toast.LENGTH_SHORT).show()
            }
        })
        // updateUI runs after layout_init because it writes into qrcodeView and, through
        // updateNum, into sharecode_txt and myRecommEdit.
        updateUI()
        // The overlay is half-transparent black covering the whole screen. Being clickable, it
        // takes taps instead of the panel below, and a tap anywhere on it hides it again.
        rules_frame = FrameLayout(this)
        rules_frame.setBackgroundColor(Color.argb(0x80, 0, 0, 0))
        rules_frame.isClickable = true
        rules_frame.visibility = View.GONE
        var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER
        addContentView(rules_frame, layoutParams)
        rules_frame.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rules_frame.visibility = View.GONE
            }
        })
        // Both fetches run concurrently on the thread pool. rules_frame already exists at this
        // point, so RulesTask can add rows to it when it finishes.
        InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        RulesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
        // The loading overlay is added after rules_frame, so it draws above everything, including
        // the rules.
        loading_layout()
        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * The overlay stays up until hideLoading; BindTask calls hideLoading on every path that
     * completes normally.
     */
    fun showLoading(str: String) {
        _progress_tip_text.text = str
        loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading_node_bg.visibility = View.GONE
    }

    /**
     * Adds a full-screen layer that blocks taps, with a centred box 0.23 x 0.25 screen width (82.8
     * x 90 dp at 360 dp) holding a spinner shifted up by 0.025 width and a caption shifted down by
     * 0.075 width.
     */
    fun loading_layout() {
        val screen_width_dp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height_dp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val context = this
        loading_node_bg = FrameLayout(context)
        // Alpha 0 makes the layer fully transparent, so it blocks touches without dimming the
        // screen; only the inner box is tinted.
        loading_node_bg.setBackgroundColor(Color.argb(0x00, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        loading_node_bg.isClickable = true
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER
        addContentView(loading_node_bg, layoutParams)
        val loading_node_bg_sub = FrameLayout(context)
        val layoutParams_sub = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams_sub.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (0.23 * screen_width_dp).toFloat(),
                resources.displayMetrics).toInt()
        layoutParams_sub.height =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (0.25 * screen_width_dp).toFloat(),
                        resources.displayMetrics).toInt()

        layoutParams_sub.gravity = Gravity.CENTER
        val gradientDrawable = GradientDrawable()
        val corner_redius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (screen_width_dp * 0.01).toFloat(), resources.displayMetrics).toInt()

        gradientDrawable.setColor(Color.parseColor("#80000000"))
        gradientDrawable.cornerRadius = corner_redius.toFloat()
        loading_node_bg_sub.background = gradientDrawable
        loading_node_bg.addView(loading_node_bg_sub, layoutParams_sub)
        var loading_node_profile = ProgressBar(context)
        loading_node_profile.isIndeterminate = true
        loading_node_profile.setIndeterminateDrawable(resources.getDrawable(R.drawable.loading_profile))
        var loading_node_profile_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        loading_node_profile_params.setMargins(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        -(screen_width_dp * 0.025).toFloat(), resources
                        .displayMetrics).toInt(),
                0,
                0)
        loading_node_profile_params.gravity = Gravity.CENTER

        loading_node_profile_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (0.12 * screen_width_dp).toFloat(),
                resources.displayMetrics).toInt()
        loading_node_profile_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (0.12 * screen_width_dp).toFloat(),
                resources.displayMetrics).toInt()
        loading_node_bg_sub.addView(loading_node_profile, loading_node_profile_params)
        var loading_node_txt = TextView(context)
        loading_node_txt.text = "载入中..."
        loading_node_txt.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        loading_node_txt.setTextSize((screen_height_dp * 0.015).toFloat())
        loading_node_txt.setGravity(Gravity.CENTER)
        var loading_node_txt_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        loading_node_txt_params.setMargins(0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (screen_width_dp * 0.075).toFloat(), resources
                        .displayMetrics).toInt(),
                0,
                0)
        loading_node_txt_params.gravity = Gravity.CENTER
        loading_node_txt_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (0.25 * screen_width_dp).toFloat(),
                resources.displayMetrics).toInt()
        loading_node_txt_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (0.10 * screen_width_dp).toFloat(),
                resources.displayMetrics).toInt()
        loading_node_bg_sub.addView(loading_node_txt, loading_node_txt_params)
        // Keeping this caption lets showLoading replace the default "loading..." text with a
        // specific message.
        _progress_tip_text = loading_node_txt
    }

    /**
     * rules must be a JSON array of rows, each row an array of cell texts. colors is an array of
     * hex colours without '#', one per row. The rows are laid out as a grid 0.8 screen width wide,
     * starting at 0.1 width and 0.3 screen height, with each row 0.055 screen height tall. With 3
     * rows on a 360 x 640 dp screen, the grey backing is 288 x 105.6 dp, and the second row starts
     * at 192 + 35.2 = 227.2 dp.
     */
    @Throws(JSONException::class)
    fun UpdateRules() {
        var w: Int
        var scale: Float
        var dp: Float
        val context = this
        var rules = getLocalKV(context, "rules")
        var colors = getLocalKV(context, "colors")
        if (rules != "") {

            var rulesJson = JSONArray(rules)
            // colors is parsed whenever rules is non-empty; none stored reads as no colors. A parse
            // failure throws JSONException out of this method.
            var colorsJson = JSONArray(if (colors == "") "[]" else colors)
            // An empty array returns before any view is added, so the overlay stays empty.
            if (rulesJson.length() <= 0) return
            w = this.resources.displayMetrics.widthPixels
            scale = this@ShareActivity.resources.displayMetrics.density
            dp = this@ShareActivity.resources.displayMetrics.heightPixels / this@ShareActivity.resources.displayMetrics.density

            // This grey backing is sized to cover all rows and is added first, so the cells draw
            // over it.
            var v = TextView(context)
            v.text = ""
            v.setTextColor(Color.rgb(0xff, 0xff, 0xff))
            v.setTextSize((dp * 0.02).toFloat())
            v.gravity = Gravity.CENTER
            v.setBackgroundColor(Color.parseColor("#CCCCCC"))
            var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (0.1 * w / scale).toFloat(), resources.displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            (0.3 * dp).toFloat(), resources.displayMetrics).toInt(),
                    0,
                    0)

            layoutParams.gravity = Gravity.LEFT
            layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (w / scale * 0.8).toFloat(), resources.displayMetrics).toInt()
            layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (dp * 0.055 * rulesJson.length()).toFloat(), resources.displayMetrics).toInt()
            rules_frame.addView(v, layoutParams)
            for (i in 0..rulesJson.length() - 1) {
                // Each row is re-parsed from its string form, so it must itself be a JSON array;
                // anything else throws JSONException out of this method.
                var item = JSONArray(rulesJson.get(i).toString())
                for (j in 0..item.length() - 1) {
                    Log.e("TAG", item.get(j).toString())
                    var v = TextView(context)
                    v.text = item.get(j).toString()
                    v.setTextColor(Color.rgb(0xff, 0xff, 0xff))
                    v.gravity = Gravity.CENTER

                    // A row's pixel width is split equally among its cells with integer division:
                    // 864 px over 4 cells gives 216 px each.
                    v.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            (w / scale * 0.8).toFloat(),
                            context.resources.displayMetrics).toInt() / item.length())
                    v.setHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            (dp * 0.055).toFloat(),
                            context.resources.displayMetrics).toInt())
                    v.setTextSize((dp * 0.02).toFloat())
                    // Rows beyond the colors array get no background of their own, so the grey
                    // backing shows through.
                    if (i < colorsJson.length()) {
                        var neighbor = Color.parseColor("#CACFD2")
                        // Color.parseColor throws IllegalArgumentException if the stored entry is
                        // not a valid hex colour.
                        var color = Color.parseColor("#" + colorsJson.get(i).toString())
                        val gradientDrawable = GradientDrawable()
                        gradientDrawable.setColor(color)
                        gradientDrawable.cornerRadius = 0f
                        gradientDrawable.setStroke(1, neighbor)
                        v.background = gradientDrawable
                    }
                    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.gravity = Gravity.LEFT
                    // The left offset is the 10% side margin plus j cell widths, so with 4 cells
                    // at 360 dp wide, cell 2 starts at 36 + 2 × 72 = 180 dp. The top offset is 0.3
                    // screen height plus i row heights.
                    layoutParams.setMargins(
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((w / scale - w * 0.8 / scale) / 2 + j * (w * 0.8 / scale / item.length())).toFloat(), resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (dp * 0.3 + i * dp * 0.055).toFloat(), resources.displayMetrics).toInt(), 0, 0)
                    rules_frame.addView(v, layoutParams)
                }

            }
        }
    }

    /**
     * Nested without inner, so it has no implicit activity reference; it gets the activity as its
     * execute parameter and casts it back to call updateNum.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {


        lateinit var context: Context
        lateinit var _this: ShareActivity


        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {

        }

        //  运行在后台线程中，在onPreExecute()之后执行
        //  该方法不能更改UI
        //  doInBackground方法的返回结果类型与泛型Result的类型一致
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as ShareActivity

            var loginToken = CommUrlApi.getLocalKV(context, "user_token")
            var response_str = ""
            // 已登录时取用户信息，否则取公共信息
            if (loginToken is String && loginToken != "") {
                response_str = CommUrlApi.getUserInfo(context)
                CommUrlApi.updateUserInfo(context, response_str)
            } else {
                response_str = CommUrlApi.getInfo(context)
                CommUrlApi.updateInfo(context, response_str)
            }

            return response_str
        }

        //  运行在ui线程中，在doInBackground()执行完毕后，将执行返回的结果传递给onPostExecute
        //  参数类型与方法doInBackground的返回结果类型一致
        override fun onPostExecute(result: String) {
            // Runs on the UI thread, so it can update views; the counter is re-read from
            // preferences rather than from result.
            _this.updateNum()
        }
    }

    /**
     * Fetches the rules response in the background and, on the UI thread, caches its rules and
     * colors and rebuilds the overlay.
     */
    class RulesTask : AsyncTask<Context, Void, String>() {



        lateinit var context: Context
        lateinit var _this: ShareActivity


        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as ShareActivity

            var response_str = CommUrlApi.getRules(context)
            return response_str
        }

        //  运行在ui线程中，在doInBackground()执行完毕后，将执行返回的结果传递给onPostExecute
        //  参数类型与方法doInBackground的返回结果类型一致
        override fun onPostExecute(result: String) {
            // An empty response, or one that is not a JSON object, leaves the cache and the
            // overlay untouched.
            if (result != "") {
                try {
                    jsonObj = JSONObject(result)

                } catch (err: JSONException) {
                    err.printStackTrace()

                    return
                }

                // Only non-empty values overwrite the cache, so an empty field (or absent colors)
                // keeps the previously stored rules or colors.
                if (jsonObj.get("rules").toString() != "") {
                    CommUrlApi.setLocalKV(context, "rules", jsonObj.get("rules").toString())
                }
                if (jsonObj.optString("colors") != "") {
                    CommUrlApi.setLocalKV(context, "colors", jsonObj.get("colors").toString())
                }
                // Runs on the UI thread here, as it must, since UpdateRules adds views to
                // rules_frame.
                _this.UpdateRules()
            }

        }
    }

    /**
     * Sends the typed referrer code and, on the UI thread, applies the result to the bind controls
     * and hides the loading overlay.
     */
    private class BindTask : AsyncTask<Context, Void, String>() {


        lateinit var context: Context
        lateinit var _this: ShareActivity


        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {

        }

        //  运行在后台线程中，在onPreExecute()之后执行
        //  该方法不能更改UI
        //  doInBackground方法的返回结果类型与泛型Result的类型一致
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as ShareActivity

            var response_str = CommUrlApi.bindRecomm(context, _this.myRecommEdit.text.toString())
            return response_str
        }

        //  运行在ui线程中，在doInBackground()执行完毕后，将执行返回的结果传递给onPostExecute
        //  参数类型与方法doInBackground的返回结果类型一致
        override fun onPostExecute(result: String) {
            // An empty response shows a "server busy, try again later" toast and keeps the bind
            // controls as they were.
            if (result != "") {
                if (result.length > 0) {
                    try {
                        jsonObj = JSONObject(result)

                    } catch (err: JSONException) {
                        err.printStackTrace()
                        _this.hideLoading()
                        return
                    }
                    // A code of 0 counts as a successful bind: the referrer is stored under
                    // recomm_code, the field is disabled and the bind button hidden; any other
                    // code leaves them usable.
                    if (jsonObj.get("code").toString() != "") {
                        if (jsonObj.get("code").toString().toInt() == 0) {
                            CommUrlApi.setLocalKV(context,
                                    "recomm_code",
                                    _this.myRecommEdit.text.toString())
                            _this.myRecommEdit.setEnabled(false)
                            _this.setCommText.visibility = View.GONE
                        }
                    }
                    // The server's msg is shown whatever the code, so error and success text both
                    // come from the response.
                    if (jsonObj.has("msg")) {
                        if (jsonObj.get("msg").toString() != "") {
                            Toast.makeText(context, jsonObj.get("msg").toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                    // updateNum re-reads recomm_code, so after a successful bind it also clears
                    // the field's key listener.
                    _this.updateNum()

                } else {
                    Toast.makeText(context, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(context, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
            }
            // This hide covers both the successful path and the empty-response path; a parse
            // failure hides the overlay before its early return.
            _this.hideLoading()

        }
    }


}
