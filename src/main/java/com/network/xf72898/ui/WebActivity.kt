package com.network.xf72898.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf72898.R

/**
 * In-app page for the "url" extra, with the "title" extra in a blue header bar. Closing the page
 * gives RESULT_CANCELED. A link the page cannot load itself (any scheme other than http/https,
 * e.g. weixin:// or alipays://) gives RESULT_OK, so the caller can open the purchase in the
 * browser instead.
 */
class WebActivity : BaseActivity() {

    private lateinit var head_bg: FrameLayout
    private lateinit var webView: WebView

    private fun close() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun head_layout() {
        val width = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val height = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()

        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1AC9EE"))
        val head_bg_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        head_bg_param.gravity = Gravity.LEFT
        head_bg_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        )).toInt()
        head_bg_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        )).toInt()
        addContentView(head_bg, head_bg_param)

        // 标题, added before the back button so the button stays on top and receives the taps
        val title = TextView(this)
        title.text = intent.getStringExtra("title") ?: ""
        title.gravity = Gravity.CENTER
        title.textSize = (0.025 * height).toFloat()
        title.setTextColor(Color.parseColor("#FFFFFF"))
        title.setSingleLine()
        val title_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        title_param.gravity = Gravity.LEFT
        title_param.leftMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        )).toInt()
        title_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width - 0.14 * height).toFloat(),
            resources.displayMetrics
        )).toInt()
        title_param.height = head_bg_param.height
        head_bg.addView(title, title_param)

        // 返回 按钮
        val back = ImageView(this)
        back.setImageResource(R.drawable.back)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                close()
            }
        })
        val back_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        back_param.gravity = Gravity.LEFT
        back_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        )).toInt()
        back_param.height = back_param.width
        head_bg.addView(back, back_param)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun web_layout() {
        val width = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        val height = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // http and https stay in this page. Anything else (weixin://, alipays://, ...) is
                // an app link the page cannot load, so the caller takes over.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false
                }
                setResult(Activity.RESULT_OK)
                finish()
                return true
            }
        }
        val web_param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        web_param.gravity = Gravity.LEFT
        web_param.topMargin = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        )).toInt()
        web_param.width = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        )).toInt()
        web_param.height = (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.93 * height).toFloat(),
            resources.displayMetrics
        )).toInt()
        addContentView(webView, web_param)

        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        web_layout()
    }

    override fun onBackPressed() {
        close()
    }
}
