/*
 * Builds a login and registration screen entirely in code on top of a base layout, with two modes:
 * account plus password, or phone number plus SMS verification code. Tabs in the header call
 * selectedItem, which slides an indicator and swaps which input panel is visible. Each action
 * button checks its inputs first, then shows the loading overlay and starts an AsyncTask. The task
 * calls CommUrlApi on a pool thread and parses the JSON reply back on the main thread. On success
 * it stores the returned fields through CommUrlApi.setLocalKV and closes the screen. A Timer
 * posting messages to a Handler drives a 60-tick countdown on the resend-code label.
 */
package com.network.xf72898.ui

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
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

import com.network.xf72898.R

import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    /**
     * Drives the resend countdown once sendVerify schedules task on it; UpdateUI cancels it and
     * swaps in a fresh instance when the count reaches zero, and onDestroy cancels it.
     */
    var timer = Timer()

    /**
     * Runs on the Timer's background thread, so it does not touch views directly; it posts message
     * 101 to timer_handler, which runs UpdateUI on the thread that created the handler.
     */
    var task : TimerTask  = object : TimerTask() {
        override fun run() {
            timer_handler.sendEmptyMessage(101)
        }
    }

    /**
     * Lets the anonymous handler below reach the activity's UpdateUI by an explicit reference.
     */
    var _this = this

    /**
     * Created during field initialization of the activity, so the no-argument Handler binds to the
     * looper of the constructing thread and every message 101 is handled there, where view updates
     * are allowed. Messages with any other code, or a null message, are ignored.
     */
    var timer_handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg != null) {
                if (msg.what == 101) {
                    _this.UpdateUI()
                }
            }
        }
    }

    /**
     * Seconds left before a new code may be requested; set to 60 by sendVerify and counted down
     * once per tick by UpdateUI.
     */
    var remain_tick=0

    /**
     * Called once per second through timer_handler. With remain_tick at 60 the first tick, at time
     * 0, shows 59 and disables the label. The tick at 59 seconds shows 0, and the tick at 60
     * seconds finds zero, stops the timer and re-enables the label for another send. The label
     * therefore always shows the count after it was decremented.
     */
    fun UpdateUI(){
        if(remain_tick==0){
            // A cancelled java.util.Timer throws if asked to schedule again, and a TimerTask can
            // be scheduled only once, so both are replaced below to let the next sendVerify call
            // start a new countdown.
            timer.cancel()
            sendVerify.setText("重发验证码")
            sendVerify.setTextColor(Color.parseColor("#FFFFFF"))
            sendVerify.setEnabled(true)
            timer = Timer()
            task  = object : TimerTask() {
                override fun run() {
                    timer_handler.sendEmptyMessage(101)
                }
            }
        }else{
            // Greyed and disabled while counting down, so repeated taps on the label cannot start
            // overlapping requests or a second schedule of the same task.
            remain_tick--
            sendVerify.setText("重发("+remain_tick.toString()+")")
            sendVerify.setTextColor(Color.parseColor("#CCCCCC"))
            sendVerify.setEnabled(false)
        }
    }


    /**
     * Containers created by the layout methods called from onCreate; each is lateinit, so touching
     * one before its layout method has run throws.
     */
    private lateinit var head_bg : FrameLayout
    private lateinit var loading_node_bg : FrameLayout
    private lateinit var phone_bg : FrameLayout
    private lateinit var account_bg : FrameLayout

    /**
     * Size of one header tab in dp: 30% of screen width and 6% of screen height, set in
     * head_layout and reused by selectedItem to compute how far the indicator slides.
     */
    private var segWidth: Float = 0f
    private var segHeight: Float = 0f

    /**
     * indicator is the highlighted pill that moves under the selected tab; lineTip is the banner
     * whose text selectedItem changes with the mode.
     */
    private lateinit var indicator:TextView
    private lateinit var lineTip:TextView

    /**
     * Phone-mode inputs plus the send-code label; the background tasks read these fields from
     * their pool thread through the activity reference.
     */
    private lateinit var phoneEdit: EditText
    private lateinit var verifyEdit:EditText
    private lateinit var sendVerify:TextView

    /**
     * Account-mode inputs, read by validation, by LoginTask in account mode and by RegisterTask.
     */
    private lateinit var accountEdit:EditText
    private lateinit var passwdEdit:EditText

    /**
     * Text shown under the spinner of the loading overlay; showLoading replaces it before each
     * request.
     */
    private lateinit var _progress_tip_text : TextView


    /**
     * Checks the password only by character count: empty shows one toast, fewer than 6 or more
     * than 30 shows another. For example "abc" fails at length 3 and a 6-character password
     * passes. Each failing branch shows its toast and returns false so the caller stops early.
     */
    fun isValidPasswd():Boolean{
        if(passwdEdit.text.toString().length==0) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
            return false
        }else if (passwdEdit.text.toString().length>30 || passwdEdit.text.toString().length<6) {
            Toast.makeText(this, "密码格式不对，账号6-30个字符", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Same length rule as the password: non-empty and 6 to 30 characters. The content itself is
     * not checked.
     */
    fun isValidAccount():Boolean{
        if(accountEdit.text.toString().length==0) {
            Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show()
            return false
        }else if (accountEdit.text.toString().length>30 || accountEdit.text.toString().length<6) {
            Toast.makeText(this, "账号格式不对，账号6-30个字符", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Only rejects an empty code; the length and digits of the code are not checked here.
     */
    fun isValidVerify():Boolean{
        if(verifyEdit.text.toString().length==0) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Accepts any text of exactly 11 characters. The phone keyboard set on phoneEdit only suggests
     * digits, so this check is the whole validation.
     */
    fun isValidPhone():Boolean{
        if(phoneEdit.text.toString().length==0) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show()
            return false
        } else if (phoneEdit.text.toString().length!=11) {
            Toast.makeText(this, "手机号码格式不对", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Starts a code request for the number in phoneEdit. After validation it locks the label,
     * shows the overlay, arms a 60-second countdown, launches the request, and starts ticking at
     * once. The countdown runs whatever the server replies, so a failed send still makes the user
     * wait before resending.
     */
    fun sendVerify(){
        if(!isValidPhone()) return
        // Disabled before the request so a second tap during the network call cannot start a
        // second request or schedule the same TimerTask twice.
        sendVerify.setEnabled(false)
        showLoading("发送中..");
        // Must be set before the timer starts, because the first tick fires with zero delay and
        // decrements this value immediately.
        remain_tick = 60
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial executor; the activity itself is passed as the only
        // parameter.
        sendVerifyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this)
        // Initial delay 0 and period 1000 ms: the first tick runs right away, then one tick per
        // second.
        timer.schedule(task, 0, 1000)
    }

    /**
     * Declared as a nested class without the inner modifier, so it holds no implicit reference to
     * the activity; it gets one by casting the Context passed to execute.
     */
    class sendVerifyTask:  AsyncTask<Context, Void, String>(){

        lateinit var jsonObj:JSONObject
        lateinit var context: Context
        lateinit var _this:LoginActivity
        /**
         * Runs on a pool thread. Only params[0] is used, and it must be a LoginActivity or the
         * cast below throws ClassCastException.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]

            // Kept in a field so onPostExecute, which runs later on the main thread, can reach the
            // activity's views and helpers.
            _this = context as LoginActivity
            return doRequest(context)
        }

        /**
         * Both branches return r unchanged, so the result is whatever CommUrlApi.sendVerify
         * returned; an empty string is treated as a failure in onPostExecute.
         */
        fun doRequest(context:Context): String {
            var r = CommUrlApi.sendVerify(context,_this.phoneEdit.text.toString())
            if(r.length>0){
                return r
            }
            return r
        }

        /**
         * Runs on the main thread. The overlay is hidden first so every outcome below leaves the
         * screen usable. A reply whose code equals 0 shows the sent toast. Any other code shows
         * the server's msg if present. An empty reply, malformed JSON, a missing code, or a
         * non-zero code without msg all fall through to the generic busy toast at the end.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            // An empty reply skips parsing entirely and goes straight to the busy toast.
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has("code")) {
                        // The code value is turned into text and then parsed as an integer, so
                        // both numeric 0 and the string "0" count as success.
                        if (Integer.parseInt(jsonObj.get("code").toString()) == 0) {
                            Toast.makeText(_this, "验证码已发送", Toast.LENGTH_SHORT)
                                .show()
                            return
                        } else {
                            // When msg is absent the branch falls out of the try block to the
                            // generic toast below.
                            if (jsonObj.has("msg")) {
                                Toast.makeText(
                                    _this,
                                    jsonObj.get("msg").toString(),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed JSON is only printed; control continues to the generic toast
                    // below.
                    e.printStackTrace()
                }
            }
            // Reached by every path that did not return above.
            Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT)
                .show()
        }
        override fun onPreExecute() {
        }
    }

    /**
     * Registers with the account and password fields; checks run in order, so only the first
     * failing field shows its toast. The request runs in parallel on the pool executor, like the
     * other tasks.
     */
    fun doRegister(){
        if(!isValidAccount()) return
        if(!isValidPasswd()) return

        // The overlay is shown before the task starts and is hidden in RegisterTask.onPostExecute.
        showLoading("注册中..");
        RegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this)
    }

    /**
     * Validates and sends whichever mode selectIndex names: 1 means phone and code, any other
     * value means account and password. The entered phone or account and the current mode are
     * saved before the request, so they prefill the screen next time even if the login fails.
     */
    fun doLogin(){
        if(selectIndex==1){
            if(!isValidPhone()) return
            if(!isValidVerify()) return

            // The same key is read by phone_layout to prefill phoneEdit on the next launch.
            CommUrlApi.setLocalKV(this,"phone_default",phoneEdit.text.toString())
        }else {
            if (!isValidAccount()) return
            if (!isValidPasswd()) return

            CommUrlApi.setLocalKV(this,"account_default",accountEdit.text.toString())
        }

        // Stored as text; onCreate parses it back and accepts only 0 or 1.
        CommUrlApi.setLocalKV(this,"loginmode_default",selectIndex.toString())

        // LoginTask reads selectIndex again on its pool thread, so the choice made here is the one
        // sent, unless the tab is switched while the overlay is up.
        showLoading("登录中..");
        LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this)
    }

    /**
     * Same shape as sendVerifyTask: the activity arrives as the Context parameter, the request
     * runs off the main thread, and the reply is handled on the main thread.
     */
    class RegisterTask:  AsyncTask<Context, Void, String>(){

        lateinit var jsonObj: JSONObject
        lateinit var context: Context
        lateinit var _this: LoginActivity
        override fun doInBackground(vararg params: Context): String {
            context = params[0]

            _this = context as LoginActivity
            return doRequest(context)
        }

        fun doRequest(context:Context): String {
            // Sends the account and password with an empty string in the third argument position;
            // both branches below return the raw reply.
            var r = CommUrlApi.doRegister(context,_this.accountEdit.text.toString(),"",_this.passwdEdit.text.toString())
            if(r.length>0){
                return r
            }
            return r
        }

        /**
         * A reply with code 0 saves whichever session fields are present, passes code_info to
         * CommUrlApi.updateInfo, and closes the activity. A key missing from the reply is not
         * written, so any earlier stored value under that key stays. Any other outcome shows msg
         * or the generic busy toast.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has("code")) {
                        if (Integer.parseInt(jsonObj.get("code").toString()) == 0) {

                            // Each returned key is copied to a local key of its own, for example
                            // username is stored as user_nick and endtime as user_endtime.
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this,"user_token",jsonObj.get("token").toString())
                            }
                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this,"user_level",jsonObj.get("level").toString())
                            }
                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this,"level_name",jsonObj.get("level_name").toString())
                            }
                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this,"user_endtime",jsonObj.get("endtime").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this,"user_nick",jsonObj.get("username").toString())
                            }

                            // Passed on as its string form; what updateInfo does with it is left
                            // to CommUrlApi.
                            if(jsonObj.has("code_info")){
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString())
                            }

                            // finish closes this screen after the toast is queued; the toast still
                            // shows because it is not tied to the activity's views.
                            Toast.makeText(_this, "注册成功", Toast.LENGTH_SHORT).show()
                            _this.finish()
                            return
                        } else {
                            if (jsonObj.has("msg")) {
                                Toast.makeText(_this, jsonObj.get("msg").toString(), Toast.LENGTH_SHORT)
                                    .show()
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT)
                .show()
        }
        override fun onPreExecute() {
        }
    }

    /**
     * Same structure as RegisterTask, except the request depends on the login mode and the success
     * toast differs.
     */
    class LoginTask:  AsyncTask<Context, Void, String>(){

        lateinit var jsonObj: JSONObject
        lateinit var context: Context
        lateinit var _this: LoginActivity
        override fun doInBackground(vararg params: Context): String {
            context = params[0]

            _this = context as LoginActivity
            return doRequest(context)
        }

        /**
         * Reads selectIndex from its pool thread. Mode 1 sends phone and code with an empty fourth
         * argument. Any other mode sends the account, an empty third argument and the password.
         * The reply is returned unchanged.
         */
        fun doRequest(context:Context): String {
            var r :String=""
            if(_this.selectIndex==1){
                r = CommUrlApi.doLogin(context,_this.phoneEdit.text.toString(),_this.verifyEdit.text.toString(),"")
            }else{
                r = CommUrlApi.doLogin(context,_this.accountEdit.text.toString(),"",_this.passwdEdit.text.toString())
            }
            if(r.length>0){
                return r
            }
            return r
        }

        /**
         * Handles the reply the same way as RegisterTask.onPostExecute, storing token, level,
         * username, level_name and endtime only when present.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has("code")) {
                        // Success requires code to parse to exactly 0; any other number goes to
                        // the msg branch.
                        if (Integer.parseInt(jsonObj.get("code").toString()) == 0) {
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this,"user_token",jsonObj.get("token").toString())
                            }
                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this,"user_level",jsonObj.get("level").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this,"user_nick",jsonObj.get("username").toString())
                            }
                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this,"level_name",jsonObj.get("level_name").toString())
                            }
                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this,"user_endtime",jsonObj.get("endtime").toString())
                            }
                            // Applied after the session keys are written, so updateInfo runs after
                            // they are stored.
                            if(jsonObj.has("code_info")){
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString())
                            }

                            // Closing the activity ends the flow; onDestroy then cancels any
                            // running countdown.
                            Toast.makeText(_this, "登录成功", Toast.LENGTH_SHORT).show()
                            _this.finish()
                            return
                        } else {
                            if (jsonObj.has("msg")) {
                                Toast.makeText(_this, jsonObj.get("msg").toString(), Toast.LENGTH_SHORT)
                                    .show()
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT)
                .show()
        }
        override fun onPreExecute() {
        }
    }

    /**
     * Builds the header: a back arrow, a logo, the two-tab switch with its sliding indicator, and
     * the banner under it. Screen size is converted to dp first, and every size below is a
     * fraction of it converted back to pixels with applyDimension. For example, 1080×1920 px at
     * density 3 gives 360×640 dp, so segWidth is 108 dp (324 px) and segHeight is 38.4 dp.
     */
    @SuppressLint("NewApi")
    fun head_layout(){
        // Pixels divided by density gives the screen size in dp, which applyDimension with
        // COMPLEX_UNIT_DIP turns back into pixels below.
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // Stored in fields rather than locals because selectedItem needs segWidth later to compute
        // the indicator's slide distance.
        segWidth = (screen_width.toDouble()*0.3).toFloat()
        segHeight = (screen_height.toDouble()*0.06).toFloat()

        // Sets the background image on the window's root view so it lies behind every view added
        // with addContentView.
        window.decorView.setBackgroundResource(R.drawable.bg)

        // Tab strip at 17% of the screen height and 7% tall; with 640 dp that is a top margin of
        // 108.8 dp and a height of 44.8 dp.
        head_bg = FrameLayout(this)
        var para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.gravity= Gravity.LEFT
        // With no explicit top margin elsewhere, the other header views added through
        // addContentView start at the top of the content area.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.17).toFloat(), resources.displayMetrics).toInt()
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screen_width.toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg,para)

        // Square back button 7% of the screen height on each side, in the top-left corner; it is
        // the only control here that closes the screen, because onBackPressed is empty.
        var pImg = ImageView(this)
        pImg.setImageResource(R.drawable.back)
        pImg.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View) {
                    finish()
                }
            }
        )
        // New LayoutParams for each view: each view keeps its own params object, so reusing one
        // would make later changes move earlier views.
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(pImg,para)

        // Logo is a square 15% of the screen width, 54 dp on a 360 dp screen, centered
        // horizontally and segHeight from the top.
        pImg = ImageView(this)
        pImg.setImageResource(R.drawable.logo_login)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // segHeight is already a Float; the extra toFloat call changes nothing.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(segHeight).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.CENTER_HORIZONTAL
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.15).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.15).toFloat(), resources.displayMetrics).toInt()
        addContentView(pImg,para)

        // Track pill two segments wide, drawn in the darker blue; the indicator below starts at
        // the same spot and covers one segment.
        var pView : TextView = TextView(this)
        pView.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        pView.setGravity(Gravity.CENTER)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Centers the pill vertically in the strip: (44.8 − 38.4) / 2 = 3.2 dp on a 640 dp screen.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,((screen_height*0.07-segHeight)*0.5).toFloat(), resources.displayMetrics).toInt()
        // Centers the two-segment pill horizontally: (360 − 216) / 2 = 72 dp on a 360 dp screen.
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,((screen_width-segWidth*2.0f)*0.5).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,segWidth*2f, resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,segHeight, resources.displayMetrics).toInt()
        // A corner radius of half the height gives fully rounded ends; the 1 px white stroke
        // outlines the pill.
        var gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(segHeight*0.5).toFloat(), resources.displayMetrics).toInt().toFloat()
        gradientDrawable.setColor(Color.parseColor("#19B2E1"))
        gradientDrawable.setStroke(1,Color.parseColor("#FFFFFF"))
        pView.background=gradientDrawable
        head_bg.addView(pView,para)

        // Added after the track and before the tab labels. FrameLayout draws later children on
        // top, so the indicator covers the track and the labels stay readable above it.
        indicator = TextView(this)
        indicator.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        indicator.setGravity(Gravity.CENTER)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,((screen_height*0.07-segHeight)*0.5).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,((screen_width-segWidth*2.0f)*0.5).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        // One segment wide, so the indicator covers exactly one tab. Its translationX is 0 for tab
        // 0 and segWidth for tab 1, set by selectedItem.
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,segWidth, resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,segHeight, resources.displayMetrics).toInt()
        gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(segHeight*0.5).toFloat(), resources.displayMetrics).toInt().toFloat()
        gradientDrawable.setColor(Color.parseColor("#1AC9EE"))
        gradientDrawable.setStroke(1,Color.parseColor("#FFFFFF"))
        indicator.background=gradientDrawable
        // The same left margin as the track, so translationX 0 lines it up with the first tab.
        head_bg.addView(indicator,para)

        // White banner directly below the 6%-high segment row: (0.17 + 0.06) × 640 = 147.2 dp from
        // the top and 4% tall, filling the full width. Its text is replaced by selectedItem.
        pView = TextView(this)
        pView.setText("开通黄金会员，无广告，不限时长，专属线路")
        pView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        pView.setTextColor(Color.parseColor("#FF6C00"))
        pView.setGravity(Gravity.CENTER)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.17+screen_height*0.06).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screen_width.toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.04).toFloat(), resources.displayMetrics).toInt()
        addContentView(pView,para)
        // Kept so selectedItem can change its text with the mode.
        lineTip=pView

        // Tab order fixes the mode numbers: index 0 is account login and index 1 is phone login,
        // matching the checks on selectIndex == 1 elsewhere.
        val tabItems = ArrayList<String>(0)
        tabItems.add("账号登录")
        tabItems.add("手机登录")

        // Each label sits over one segment and uses the same left edge as the track: tab 0 at 72
        // dp and tab 1 at 72 + 108 = 180 dp on a 360 dp screen.
        for (i in 0..tabItems.size - 1) {
            val pTxt = TextView(this)
            pTxt.setText(tabItems[i])
            pTxt.setTextColor(Color.rgb(0xff, 0xff, 0xff))
            pTxt.setGravity(Gravity.CENTER)
            // The textSize property sets the size in scaled pixels, so it scales with the user's
            // font setting as well as the screen height.
            pTxt.textSize=(screen_height*0.02).toFloat()
            para = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
            para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,((screen_width - segWidth * 2.0f) * 0.5 + segWidth*i).toFloat(), resources.displayMetrics).toInt()
            para.gravity= Gravity.LEFT
            para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,segWidth, resources.displayMetrics).toInt()
            para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
            // Copied into a local so each listener keeps its own tab number.
            val index=i
            pTxt.setOnClickListener(
                object :View.OnClickListener{
                    override fun onClick(v: View) {
                        selectedItem(index)
                    }
                }
            )
            head_bg.addView(pTxt,para)
        }

    }

    /**
     * Reads a string from a private SharedPreferences file with a fixed name. getString returns
     * the "" default when the key is absent, so the non-null assertion does not fail for missing
     * keys.
     */
    fun getLocalKV(context: Context, key: String): String {
        val sp = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val value = sp.getString(key, "")
        return value!!
    }


    /**
     * Writes one key to the same private file. commit writes synchronously on the calling thread
     * and returns whether the write succeeded, which is ignored here.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sp = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString(key, value)
        edit.commit()
    }

    /**
     * Builds the phone panel, which starts at 30% of the screen height and is 30% tall. It has two
     * outlined rows 10% apart: phone number, then code plus the send label. A white login button
     * sits at 20%. The whole panel is shown or hidden by selectedItem.
     */
    @SuppressLint("NewApi")
    fun phone_layout(){
        // Screen size in dp, computed as in head_layout.
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // Panel container; selectedItem toggles its visibility, so every child below appears and
        // disappears with it.
        phone_bg = FrameLayout(this)
        var para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.gravity= Gravity.LEFT
        // Starts at 30% of the screen height, 192 dp on a 640 dp screen, below the header and
        // banner.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.3).toFloat(), resources.displayMetrics).toInt()
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screen_width.toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.3).toFloat(), resources.displayMetrics).toInt()
        addContentView(phone_bg,para)

        // Row container, replaced by a new FrameLayout for the second row; only its outline
        // drawable is shared between rows.
        var pLayout : FrameLayout=FrameLayout(this)
        var pImg : ImageView
        var pTxt : TextView

        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // First row at the top of the panel, 10% of the width from the left and 80% wide.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.0f).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        var gradientDrawable = GradientDrawable()
        // The radius is 3.5% of the screen height, half the 7% row height, so each row gets fully
        // rounded ends. Only a stroke is set, so the row's inside stays transparent.
        gradientDrawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.035).toFloat(), resources.displayMetrics).toInt().toFloat()
        gradientDrawable.setStroke(1,Color.parseColor("#FFFFFF"))
        pLayout.background=gradientDrawable
        phone_bg.addView(pLayout,para)

        // Icon 3% of the screen height square. Its 2% top margin centers it in the 7% row: (7 − 3)
        // / 2 = 2.
        pImg = ImageView(this)
        pImg.setImageResource(R.drawable.sign_phone)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.02).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.05).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(pImg,para)

        // Transparent background and zero padding let the row outline act as the field's border.
        phoneEdit = EditText(this)
        phoneEdit.setHint("手机号码")
        phoneEdit.setHintTextColor(Color.parseColor("#FFFFFF"))
        phoneEdit.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        phoneEdit.setBackgroundColor(Color.parseColor("#00000000"))
        phoneEdit.textSize=(screen_height*0.025).toFloat()
        phoneEdit.setGravity(Gravity.CENTER_VERTICAL)
        phoneEdit.setSingleLine()
        // Shows a phone keypad; isValidPhone still checks only the length.
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE)
        phoneEdit.setPadding(0,0,0,0)
        // Prefills the last number saved by doLogin in phone mode; an empty stored value leaves
        // the hint visible.
        var phone_default = CommUrlApi.getLocalKV(this,"phone_default")
        if (!phone_default.equals("")){
            phoneEdit.setText(phone_default.toString())
        }

        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Margins are relative to the row, so the field starts past the icon: on a 360×640 dp
        // screen the icon spans 18 to 37.2 dp and the field starts at 36 + 19.2 = 55.2 dp.
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1+screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.5).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(phoneEdit,para)


        // Second row 10% of the screen height below the panel top, leaving a 3% gap under the 7%
        // row above.
        pLayout=FrameLayout(this)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.1).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        // The same GradientDrawable object as the first row, so the second row gets the identical
        // outline.
        pLayout.background=gradientDrawable
        phone_bg.addView(pLayout,para)

        pImg = ImageView(this)
        pImg.setImageResource(R.drawable.sign_codo)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.02).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.05).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(pImg,para)


        // Narrower than the phone field, 30% of the width, so the send label fits to its right in
        // the same row.
        verifyEdit = EditText(this)
        verifyEdit.setHint("验证码")
        verifyEdit.setHintTextColor(Color.parseColor("#FFFFFF"))
        verifyEdit.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        verifyEdit.setBackgroundColor(Color.parseColor("#00000000"))
        verifyEdit.textSize=(screen_height*0.025).toFloat()
        verifyEdit.setGravity(Gravity.CENTER_VERTICAL)
        verifyEdit.setSingleLine()
        verifyEdit.setInputType(InputType.TYPE_CLASS_PHONE)
        verifyEdit.setPadding(0,0,0,0)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1+screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.3).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(verifyEdit,para)

        // Tapping it runs sendVerify, which disables it and runs the countdown text through
        // UpdateUI.
        sendVerify=TextView(this)
        sendVerify.setText("发送验证码")
        sendVerify.setTextColor(Color.parseColor("#FFFFFF"))
        sendVerify.textSize=(screen_height*0.02).toFloat()
        sendVerify.setGravity(Gravity.CENTER_VERTICAL)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Placed 55% of the screen width from the row's left edge, after the 30%-wide code field.
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.55).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.3).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(sendVerify,para)
        // The listener calls the activity's sendVerify method, not the view field of the same
        // name.
        sendVerify.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View) {
                    sendVerify()
                }
            }
        )

        // Login button for phone mode; doLogin picks the phone branch because selectIndex is 1
        // whenever this panel is visible.
        pTxt = TextView(this)
        pTxt.setText("登     录")
        pTxt.setGravity(Gravity.CENTER)
        pTxt.textSize=(screen_height*0.02).toFloat()
        pTxt.setTextColor(Color.parseColor("#19B2E1"))
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // 20% of the screen height below the panel top, under both input rows.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.2).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        // A new drawable with a white fill and the same rounded ends, so the button reads as a
        // solid pill, unlike the outlined rows.
        gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.035).toFloat(), resources.displayMetrics).toInt().toFloat()
        gradientDrawable.setColor(Color.parseColor("#FFFFFF"))
        pTxt.background=gradientDrawable
        pTxt.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View) {
                    doLogin()
                }
            }
        )
        phone_bg.addView(pTxt,para)

    }

    /**
     * Builds the account panel at the same spot as the phone panel but 40% tall, to fit a row of
     * register and login buttons plus the forgot-password link. Its layout mirrors phone_layout:
     * two outlined rows with icon and field, then buttons at 20% and the link at 28%.
     */
    @SuppressLint("NewApi")
    fun account_layout(){
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // Occupies the same area as phone_bg; selectedItem keeps exactly one of the two visible.
        account_bg = FrameLayout(this)
        var para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.gravity= Gravity.LEFT
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.3).toFloat(), resources.displayMetrics).toInt()
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screen_width.toFloat(), resources.displayMetrics).toInt()
        // 40% tall rather than 30%, so the link at 28% plus its 6% height fits inside the panel.
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.4).toFloat(), resources.displayMetrics).toInt()
        addContentView(account_bg,para)

        var pLayout : FrameLayout= FrameLayout(this)
        var pImg : ImageView
        var pTxt : TextView

        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.0f).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        var gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.035).toFloat(), resources.displayMetrics).toInt().toFloat()
        gradientDrawable.setStroke(1,Color.parseColor("#FFFFFF"))
        pLayout.background=gradientDrawable
        account_bg.addView(pLayout,para)

        pImg = ImageView(this)
        pImg.setImageResource(R.drawable.sign_account)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.02).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.05).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(pImg,para)

        // The default text input type, since only the password field below sets a masked type.
        accountEdit = EditText(this)
        accountEdit.setHint("输入账号")
        accountEdit.setHintTextColor(Color.parseColor("#FFFFFF"))
        accountEdit.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        accountEdit.setBackgroundColor(Color.parseColor("#00000000"))
        accountEdit.textSize=(screen_height*0.025).toFloat()
        accountEdit.setGravity(Gravity.CENTER_VERTICAL)
        accountEdit.setSingleLine()
        accountEdit.setPadding(0,0,0,0)
        // Prefills the account last saved by doLogin in account mode; the value is also written to
        // the error log under the tag TAG.
        var account_default = CommUrlApi.getLocalKV(this,"account_default")
        Log.e("TAG",account_default)
        if (!account_default.equals("")){
            accountEdit.setText(account_default.toString())
        }

        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1+screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.5).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(accountEdit,para)

        pLayout=FrameLayout(this)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.1).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.8).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        // Shares the first row's outline drawable, as in the phone panel.
        pLayout.background=gradientDrawable
        account_bg.addView(pLayout,para)

        pImg = ImageView(this)
        pImg.setImageResource(R.drawable.sign_password)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.02).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.05).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(pImg,para)


        // Field for the password, read by doLogin, by LoginTask in account mode and by
        // RegisterTask.
        passwdEdit = EditText(this)
        passwdEdit.setHint("输入密码")
        passwdEdit.setHintTextColor(Color.parseColor("#FFFFFF"))
        passwdEdit.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        passwdEdit.setBackgroundColor(Color.parseColor("#00000000"))
        passwdEdit.textSize=(screen_height*0.025).toFloat()
        passwdEdit.setGravity(Gravity.CENTER_VERTICAL)
        passwdEdit.setSingleLine()
        // The text-class plus password-variation flags mask the characters as they are typed.
        passwdEdit.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        passwdEdit.setPadding(0,0,0,0)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1+screen_height*0.03).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.5).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        pLayout.addView(passwdEdit,para)

        // Register and login buttons split the row: register spans 10% to 47.5% of the width and
        // login spans 52.5% to 90%, leaving a 5% gap between them.
        pTxt = TextView(this)
        pTxt.setText("注     册")
        pTxt.setGravity(Gravity.CENTER)
        pTxt.textSize=(screen_height*0.02).toFloat()
        pTxt.setTextColor(Color.parseColor("#19B2E1"))
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.2).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        // 37.5% of the width, 135 dp on a 360 dp screen.
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.375).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.035).toFloat(), resources.displayMetrics).toInt().toFloat()
        gradientDrawable.setColor(Color.parseColor("#FFFFFF"))
        pTxt.background=gradientDrawable
        pTxt.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View) {
                    doRegister()
                }
            }
        )
        account_bg.addView(pTxt,para)

        // Login button for account mode; doLogin takes the account branch because selectIndex is
        // not 1 while this panel shows.
        pTxt = TextView(this)
        pTxt.setText("登     录")
        pTxt.setGravity(Gravity.CENTER)
        pTxt.textSize=(screen_height*0.02).toFloat()
        pTxt.setTextColor(Color.parseColor("#19B2E1"))
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.2).toFloat(), resources.displayMetrics).toInt()
        // 0.525 = 0.1 + 0.375 + 0.05, so the gap between the buttons matches the 5% difference.
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.525).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.375).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.07).toFloat(), resources.displayMetrics).toInt()
        // Reuses the register button's white drawable, so both buttons look the same.
        pTxt.background=gradientDrawable
        pTxt.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View) {
                    doLogin()
                }
            }
        )
        account_bg.addView(pTxt,para)

        // Full-width centered link 28% of the screen height below the panel top.
        pTxt = TextView(this)
        pTxt.setText("忘记密码?")
        // Sized from the screen width, unlike the other labels, which use the height: 0.045 × 360
        // = 16.2 sp.
        pTxt.textSize=(screen_width*0.045).toFloat()
        pTxt.setGravity(Gravity.CENTER)
        pTxt.setTextColor(Color.parseColor("#FFFFFF"))
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.28).toFloat(), resources.displayMetrics).toInt()
        para.leftMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.0f).toFloat(), resources.displayMetrics).toInt()
        para.gravity= Gravity.LEFT
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width.toFloat()), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_height*0.06).toFloat(), resources.displayMetrics).toInt()
        // Nothing happens when no api_forgot address has been stored; otherwise
        // CommUrlApi.openCustomUrl is given the stored value.
        pTxt.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(v: View) {
                    // this@LoginActivity is needed because a plain this inside the object
                    // expression would mean the click listener.
                    var forget_url = CommUrlApi.getLocalKV(this@LoginActivity,"api_forgot")
                    if(!forget_url.equals("")) {
                        CommUrlApi.openCustomUrl(this@LoginActivity, forget_url)
                    }
                }
            }
        )
        account_bg.addView(pTxt,para)
    }

    /**
     * Builds the modal loading overlay: a full-screen transparent layer holding a centered,
     * half-transparent dark box with a spinner and a caption. It starts hidden and is toggled by
     * showLoading and hideLoading around each request.
     */
    @SuppressLint("NewApi")
    fun loading_layout(){
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // Fully transparent, so only the centered box is visible while the overlay shows.
        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(0,0,0,0))
        // Hidden until showLoading runs.
        loading_node_bg.setVisibility(FrameLayout.GONE)
        // A clickable view consumes the touches it receives, so while this layer is visible taps
        // do not reach the buttons beneath it.
        loading_node_bg.setClickable(true)
        var para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        para.gravity=Gravity.CENTER
        // Added after the other panels in onCreate, so it lies above them in drawing and touch
        // order.
        addContentView(loading_node_bg, para)

        // The box is 23% wide by 25% of the screen width tall, 82.8 by 90 dp on a 360 dp screen.
        val pHost = FrameLayout(this)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.23).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.25).toFloat(), resources.displayMetrics).toInt()
        para.gravity=Gravity.CENTER
        var gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.01).toFloat(), resources.displayMetrics).toInt().toFloat()

        // The alpha of 0x80 makes the black box about half transparent.
        gradientDrawable.setColor(Color.parseColor("#80000000"))
        pHost.background=gradientDrawable
        loading_node_bg.addView(pHost,para)

        // Indeterminate spinner using the app's own drawable, 12% of the screen width square.
        var progress = ProgressBar(this)
        progress.isIndeterminate = true;
        progress.setIndeterminateDrawable(resources.getDrawable(R.drawable.loading_profile))
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // A negative top margin with center gravity lifts the spinner slightly above the box
        // center, making room for the caption below.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(-screen_width*0.025).toFloat(), resources.displayMetrics).toInt()
        para.gravity=Gravity.CENTER
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.12).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.12).toFloat(), resources.displayMetrics).toInt()
        pHost.addView(progress,para)

        // Default caption, replaced by showLoading before each request.
        _progress_tip_text = TextView(this)
        _progress_tip_text.setText("载入中...")
        _progress_tip_text.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        _progress_tip_text.textSize = (screen_height*0.015).toFloat()
        _progress_tip_text.setGravity(Gravity.CENTER)
        para = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Pushed 7.5% of the screen width below the center, under the spinner.
        para.topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.075).toFloat(), resources.displayMetrics).toInt()
        para.gravity=Gravity.CENTER
        para.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.25).toFloat(), resources.displayMetrics).toInt()
        para.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screen_width*0.1).toFloat(), resources.displayMetrics).toInt()
        pHost.addView(_progress_tip_text,para)
    }

    /**
     * Sets the caption and shows the overlay; each request starts with this call and its task's
     * onPostExecute hides it again.
     */
    fun showLoading(str:String){
        _progress_tip_text.setText(str)
        loading_node_bg.setVisibility(FrameLayout.VISIBLE)
    }

    /**
     * Called first in every onPostExecute, so the overlay closes whatever the server replied.
     */
    fun hideLoading(){
        loading_node_bg.setVisibility(FrameLayout.GONE)
    }


    /**
     * Current mode: 1 selects phone login and every other value selects account login. It is read
     * by doLogin and by LoginTask off the main thread, and saved as loginmode_default.
     */
    var selectIndex : Int = 0

    /**
     * Switches the mode. The indicator slides over 200 ms to index × segWidth, converted to
     * pixels, for example 108 dp for index 1. Exactly one panel is shown and the banner text is
     * updated. Because translationX is absolute, calling it again with the same index leaves the
     * indicator where it is.
     */
    fun selectedItem(index:Int){
        // translationX is measured from the indicator's layout position, which is the first tab,
        // so index 0 slides it back to the start.
        val flyAnim = ObjectAnimator.ofFloat(
            indicator,
            "translationX",TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, index*segWidth, resources.displayMetrics)
        )
        // Duration in milliseconds.
        flyAnim.duration = 200
        flyAnim.start()
        selectIndex = index
        // Only 1 shows the phone panel; any other index, including out-of-range values, shows the
        // account panel.
        if(selectIndex==1){
            phone_bg.setVisibility(FrameLayout.VISIBLE)
            account_bg.setVisibility(FrameLayout.GONE)
            lineTip.setText("手机登录:仅限国内手机号登录")
        }else {
            phone_bg.setVisibility(FrameLayout.GONE)
            account_bg.setVisibility(FrameLayout.VISIBLE)
            lineTip.setText("账号登录:直接填写账号密码即可注册")
        }
    }

    /**
     * Empty override: the system back action does nothing here, so the header back arrow is the
     * only way this code closes the screen.
     */
    override fun onBackPressed() {

    }

    /**
     * Builds the views in a fixed order and then restores the last mode. selectedItem needs
     * indicator, lineTip, phone_bg and account_bg, so it must run after the layout methods that
     * create them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Base layout; every later view is layered over it with addContentView.
        setContentView(R.layout.layout_line)

        // loading_layout runs last so the overlay sits on top of the header and both panels.
        head_layout()
        phone_layout()
        account_layout()
        loading_layout()

        // Mode saved by doLogin as text. An empty value means nothing was saved, and mode 0 is
        // used.
        val loginmode = CommUrlApi.getLocalKV(this,"loginmode_default")
        if(null != loginmode && !loginmode.toString().equals("")){
            // Only 0 and 1 are accepted; a stored value such as 2 or -1 falls back to mode 0,
            // account login.
            if(Integer.parseInt(loginmode.toString())>=0 && Integer.parseInt(loginmode.toString())<2){
                selectedItem(Integer.parseInt(loginmode.toString()))
            }else{
                selectedItem(0)
            }
        }else{
            selectedItem(0)
        }

    }

    /**
     * Stops the countdown timer so no further ticks are scheduled once the activity is being
     * destroyed.
     */
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    fun showLines(line_str: String) {

    }

}
