/*
 * Main screen, laid out in code: a header linking to the member, upgrade and share screens, a
 * banner, the connect button, the current-line and proxy-mode rows, and the line list. isRunning
 * follows the service's broadcasts; toggle starts or stops V2RayVpnService, and updateUI redraws
 * from isRunning and AngConfigManager. On creation, initApp fetches the server info in the
 * background. onInfo then loads the subscription, the banner image and any renewal or update
 * prompts from the stored values. build_alert draws its modal overlays on top of everything.
 */
package com.network.xf72898.ui

import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.network.xf72898.R
import com.network.xf72898.service.V2RayVpnService
import com.network.xf72898.util.AngConfigManager

import java.net.URL

import org.jetbrains.anko.doAsync

class MainActivity : BaseActivity() {

    /**
     * Starts false and changes only when a state broadcast arrives from the service.
     */
    var isRunning = false
    lateinit var proxyMode: TextView
    lateinit var adapter: LineAdapter
    private lateinit var connectBtn: TextView
    private lateinit var lineName: TextView
    private lateinit var banner: ImageView

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as false.
            isRunning = intent.getBooleanExtra("running", false)
            updateUI()
        }
    }

    private fun textView(text: String, size: Double, color: String): TextView {
        val pTxt = TextView(this)
        pTxt.setText(text)
        pTxt.textSize = size.toFloat()
        pTxt.setTextColor(Color.parseColor(color))
        pTxt.setGravity(Gravity.CENTER)
        return pTxt
    }

    /**
     * Called once from onCreate before updateUI, which needs connectBtn, lineName and proxyMode to
     * be set.
     */
    fun layout_init() {
        val width = screen_width
        val height = screen_height
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))

        val head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1AC9EE"))
        addContentView(head_bg, params(0.0, 0.0, width, height * 0.07))
        val buttons = arrayOf("会员中心", "升级会员", "推广分享")
        // screens must stay parallel to buttons: index i of one opens index i of the other.
        val screens = arrayOf(UserActivity::class.java, VipActivity::class.java, ShareActivity::class.java)
        for (i in buttons.indices) {
            val pTxt = textView(buttons[i], height * 0.022, "#FFFFFF")
            pTxt.setOnClickListener { startActivity(Intent(this, screens[i])) }
            // Three equal columns; e.g. on a 360 dp wide screen each label is 120 dp wide, at left
            // 0, 120 and 240.
            head_bg.addView(pTxt, params(width / 3 * i, 0.0, width / 3, height * 0.07))
        }

        banner = ImageView(this)
        banner.scaleType = ImageView.ScaleType.FIT_XY
        banner.setBackgroundColor(Color.parseColor("#19B2E1"))
        addContentView(banner, params(0.0, height * 0.07, width, width * 0.25))

        connectBtn = textView("点击连接", height * 0.025, "#FFFFFF")
        connectBtn.setOnClickListener { toggle() }
        // The button is a square 36% of the width on each side, centred horizontally, 30% of the
        // width below the header.
        addContentView(connectBtn, params(0.0, height * 0.07 + width * 0.3, width * 0.36, width * 0.36, Gravity.CENTER_HORIZONTAL))

        // Rows start 70% of the width below the header, just under the button's square. For
        // example, width 360 and height 640 give 44.8 + 252 = 296.8 dp, while the button ends at
        // 44.8 + 108 + 129.6 = 282.4.
        val rowTop = height * 0.07 + width * 0.7
        lineName = textView("", height * 0.02, "#333333")
        lineName.setBackgroundColor(Color.parseColor("#FFFFFF"))
        lineName.setOnClickListener(LayoutInitLineListener(this))
        addContentView(lineName, params(0.0, rowTop, width, height * 0.06))

        proxyMode = textView("", height * 0.02, "#19B2E1")
        proxyMode.setBackgroundColor(Color.parseColor("#FFFFFF"))
        proxyMode.setOnClickListener(LayoutInitProxyListener(this))
        addContentView(proxyMode, params(0.0, rowTop + height * 0.065, width, height * 0.06))

        adapter = LineAdapter(this)
        val nodeList = ListView(this)
        nodeList.adapter = adapter
        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The line cannot change while connected, because the service read its config when
                // it started.
                if (isRunning) {
                    Toast.makeText(this@MainActivity, "切换线路需要先断开链接", Toast.LENGTH_SHORT).show()
                } else {
                    AngConfigManager.setActiveServer(position)
                    adapter.notifyDataSetChanged()
                    updateUI()
                }
            }
        })
        // The top is rowTop plus 13% of the height, and the height is 87% of the height minus
        // rowTop, so the list always reaches the bottom; with the numbers above, 380 + 260 = 640.
        addContentView(nodeList, params(0.0, rowTop + height * 0.13, width, height * 0.87 - rowTop))
    }

    /** VipActivity's alert; the button listeners hide its overlay. */
    fun build_alert(msg: String, cancel: String, sure: String, cancel_callback: () -> Unit, sure_callback: () -> Unit) {
        val width = screen_width
        val height = screen_height
        val loading_node_bg = FrameLayout(this)
        // Half-transparent black, and clickable so touches do not reach the views underneath.
        loading_node_bg.setBackgroundColor(Color.argb(128, 0, 0, 0))
        loading_node_bg.setClickable(true)
        val full = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        full.gravity = Gravity.CENTER
        // Each call adds a new overlay over the content, so alerts raised one after another stack,
        // with the last on top.
        addContentView(loading_node_bg, full)

        val loading_bg = FrameLayout(this)
        loading_bg.setClickable(true)
        val shape = GradientDrawable()
        shape.cornerRadius = dp(width * 0.01).toFloat()
        shape.setColor(Color.parseColor("#80000000"))
        loading_bg.background = shape
        // The box is 70% by 40% of the width and centred; the message and buttons inside are
        // offset from its top.
        loading_node_bg.addView(loading_bg, params(0.0, 0.0, width * 0.7, width * 0.4, Gravity.CENTER))

        val alert_msg = textView(msg, height * 0.02, "#FFFFFF")
        alert_msg.setSingleLine(false)
        loading_bg.addView(alert_msg, params(0.0, width * 0.02, width * 0.65, width * 0.2, Gravity.CENTER_HORIZONTAL))

        val btn_sure = ImageView(this)
        btn_sure.setBackgroundResource(R.drawable.enter)
        loading_bg.addView(btn_sure, params(width * 0.15, width * 0.26, width * 0.23, width * 0.09, Gravity.CENTER_HORIZONTAL))
        loading_bg.addView(textView(sure, height * 0.02, "#FFFFFF"), params(width * 0.15, width * 0.26, width * 0.23, width * 0.09, Gravity.CENTER_HORIZONTAL))
        val btn_cancel = ImageView(this)
        btn_cancel.setBackgroundResource(R.drawable.cancel)
        // Under CENTER_HORIZONTAL, left margins of 15% and -15% of the width put sure right of
        // centre and cancel left of it; each text label is added over its image at the same place.
        loading_bg.addView(btn_cancel, params(-width * 0.15, width * 0.26, width * 0.23, width * 0.09, Gravity.CENTER_HORIZONTAL))
        loading_bg.addView(textView(cancel, height * 0.02, "#FFFFFF"), params(-width * 0.15, width * 0.26, width * 0.23, width * 0.09, Gravity.CENTER_HORIZONTAL))

        btn_sure.setOnClickListener(BuildAlertSureListener(loading_node_bg, sure_callback))
        btn_cancel.setOnClickListener(BuildAlertCancelListener(loading_node_bg, cancel_callback))
    }

    /**
     * Redraws only from isRunning and AngConfigManager, so it can follow any change to either: the
     * receiver, a line change, an import or onResume.
     */
    fun updateUI() {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setShape(GradientDrawable.OVAL)
        if (isRunning) {
            connectBtn.setText("已连接")
            gradientDrawable.setColor(Color.parseColor("#00D569"))
        } else {
            connectBtn.setText("点击连接")
            gradientDrawable.setColor(Color.parseColor("#19B2E1"))
        }
        connectBtn.background = gradientDrawable
        connectBtn.setOnTouchListener(UpdateUiTouchListener())

        val configs = AngConfigManager.configs
        // An index outside the list, such as one left over after lines were removed, shows the
        // prompt to choose a line instead of throwing.
        lineName.setText("当前线路: " + if (configs.index in configs.vmess.indices) configs.vmess[configs.index].remarks else "请选择线路")
        val mode = AngConfigManager.app.defaultDPreference.getPrefString("pref_routing_mode", AngConfigManager.DEFAULT_ROUTING_MODE)
        // Only "0" reads as global mode; any other stored value is shown as smart mode.
        proxyMode.setText(if (mode == "0") "全局代理模式" else "智能代理模式")
    }

    fun initApp() {
        // InfoTask's result comes back on the main thread in onPostExecute; the thread-pool
        // executor lets it run beside other AsyncTasks instead of queueing behind them.
        object : CommUrlApi.InfoTask() {
            override fun onPostExecute(result: String) {
                onInfo(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this)
    }

    private fun onInfo(result: String) {
        // An empty body means the request failed. Retry calls initApp again; cancel leaves the
        // screen as it is.
        if (result == "") {
            build_alert("服务器繁忙，请稍后再试", "取消", "重试", InitAppBusyCancelAction, { initApp() })
            return
        }
        val api_sub = CommUrlApi.getLocalKV(this, "api_sub")
        if (api_sub != "") {
            // Uses values that InfoTask has just stored; the subscription address gets the token
            // and code appended.
            doAsync(null, ImportConfigViaSubTask(this, CommUrlApi.build_url(this, api_sub, ""), "api_sub"))
        }
        val api_img = CommUrlApi.getLocalKV(this, "api_img")
        if (api_img != "") {
            ImgDownTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, api_img)
        }
        // A missing or non-numeric end time counts as 0, which never raises the renewal prompt;
        // otherwise an end time in seconds earlier than now prompts, but only when logged in.
        val endtime = CommUrlApi.getLocalKV(this, "user_endtime").toLongOrNull() ?: 0L
        if (CommUrlApi.isLogin(this) && endtime > 0 && endtime < System.currentTimeMillis() / 1000) {
            build_alert("会员已到期，是否立即续费?", "以后再说", "立即续费", InitAppRenewCancelAction, {
                startActivity(Intent(this, VipActivity::class.java))
            })
        }
        // Compares the server's version value with the installed versionName. An empty stored
        // value splits into a single 0 part, so it is never newer.
        if (isNewer(CommUrlApi.getLocalKV(this, "version"), CommUrlApi.getVersionName(this))) {
            build_alert("发现新版本，是否立即更新?", "以后再说", "立即更新", InitAppUpdateCancelAction, {
                CommUrlApi.openUrl(this, CommUrlApi.getLocalKV(this, "api_download"))
            })
        }
    }

    /** Dotted version numbers compared part by part: "1.0.10" is newer than "1.0.9". */
    private fun isNewer(version: String, current: String): Boolean {
        // Non-numeric parts count as 0, and the shorter list is padded with 0s. So "2" against
        // "2.0.0" is equal and gives false, while "1.2" against "1.1.9" differs at the second
        // part, 2 - 1 = 1, giving true.
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = current.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /**
     * Downloads the banner image. A failed download or an undecodable body gives null and leaves
     * the banner's background colour showing.
     */
    inner class ImgDownTask : AsyncTask<String, Int, Bitmap?>() {
        override fun doInBackground(vararg params: String): Bitmap? {
            try {
                val conn = URL(params[0]).openConnection()
                val bytes = conn.getInputStream().use { it.readBytes() }
                publishProgress(100)
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            ImgDownTaskProgressCallback(values[0] ?: 0)
        }

        override fun onPostExecute(result: Bitmap?) {
            if (result != null) banner.setImageBitmap(result)
        }
    }

    fun toggle() {
        // Stopping ends the service, whose onDestroy broadcasts the state that clears isRunning;
        // isRunning is not changed here.
        if (isRunning) {
            stopService(Intent(this, V2RayVpnService::class.java))
            return
        }
        val configs = AngConfigManager.configs
        // Checks run in order: a line must be chosen, its config must build to non-empty text, and
        // VPN access must be granted. Each failing step raises its own alert and returns.
        if (configs.index !in configs.vmess.indices) {
            build_alert("请先选择线路", "取消", "确定", ToggleNoLineCancelAction, ToggleNoLineSureAction)
            return
        }
        if (AngConfigManager.getV2rayConfig() == "") {
            build_alert("线路配置无效", "取消", "切换线路", ToggleInvalidConfigCancelAction, {
                startActivity(Intent(this, LineActivity::class.java))
            })
            return
        }
        // prepare returns null once the user has granted VPN access to this app; otherwise the
        // returned intent asks for it, and the answer arrives in onActivityResult.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            build_alert("连接需要允许建立VPN", "取消", "允许", TogglePermissionCancelAction, {
                startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE)
            })
        } else {
            startService(Intent(this, V2RayVpnService::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an approved request starts the service; a refusal leaves everything as it was.
        if (requestCode == REQUEST_CODE_VPN_PREPARE && resultCode == RESULT_OK) {
            startService(Intent(this, V2RayVpnService::class.java))
        }
    }

    fun importBatchConfig(server: String, subid: String) {
        // A positive count is the number of lines added and is shown in the toast; zero or less
        // reports failure.
        val count = AngConfigManager.importBatchConfig(server, subid)
        adapter.notifyDataSetChanged()
        updateUI()
        Toast.makeText(this, if (count > 0) "成功导入" + count + "条线路" else "导入失败", Toast.LENGTH_SHORT).show()
    }

    fun importCustomizeConfig(server: String) {
        // A return of 0 means success; any other value is reported as an invalid config.
        val ret = AngConfigManager.importCustomizeConfig(server)
        adapter.notifyDataSetChanged()
        updateUI()
        Toast.makeText(this, if (ret == 0) "导入配置成功" else "配置无效", Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Starts one background task per line, all at once; each is given the activity and its
            // line index.
            R.id.test_lines -> for (index in AngConfigManager.configs.vmess.indices) {
                doAsync(null, OnOptionsItemSelectedTask(this, index))
            }
            R.id.update_lines -> {
                val api_sub = CommUrlApi.getLocalKV(this, "api_sub")
                if (api_sub != "") {
                    doAsync(null, ImportConfigViaSubTask(this, CommUrlApi.build_url(this, api_sub, ""), "api_sub"))
                }
            }
            R.id.import_clipboard -> {
                val clip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                // Only the first clip item is read, coerced to text and trimmed; an empty
                // clipboard or whitespace-only text shows a toast instead of importing.
                val url = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(this).toString().trim() else ""
                if (url == "") {
                    Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show()
                } else {
                    doAsync(null, ImportConfigCustomUrlTask(this, url))
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The XML layout is set first, and layout_init then adds its views over it with
        // addContentView.
        setContentView(R.layout.layout_line)
        layout_init()
        val filter = IntentFilter(V2RayVpnService.ACTION_STATE)
        // The exported flag exists from Android 13; NOT_EXPORTED limits the receiver to broadcasts
        // from this app, such as the service's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stateReceiver, filter)
        }
        updateUI()
        // initApp runs after updateUI, so the screen already shows the stored line while the info
        // request is in flight.
        initApp()
    }

    override fun onResume() {
        super.onResume()
        // Returning from LineActivity or the other screens redraws the list and labels, since they
        // may have changed the shared selection or stored values.
        adapter.notifyDataSetChanged()
        updateUI()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; after this, service broadcasts are no longer
        // heard.
        unregisterReceiver(stateReceiver)
        super.onDestroy()
    }

    companion object {
        /**
         * Only onActivityResult checks it, to tell the VPN permission answer apart from other
         * results.
         */
        const val REQUEST_CODE_VPN_PREPARE = 0
    }
}
