/*
 * Builds every server request as a GET from a base address (a stored api_host or the built-in
 * one), a path and URL-encoded parameters. The session fields those requests send, the device code
 * and the user token, are read back from the same preferences file that updateInfo and
 * updateUserInfo fill from responses. isLogin and logout work only on the stored token and profile
 * keys. InfoTask ties fetching and storing together off the main thread, and the open methods hand
 * addresses to the browser or WebActivity.
 */
package com.network.xf72898.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask

import com.network.xf72898.R

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared helpers for the screens: the local key/value store, the server requests and the ways of
 * opening a link. The request methods block, so they must only be called from a background
 * thread (the screens call them from AsyncTask.doInBackground).
 */
object CommUrlApi {

    /**
     * Every value lives in one private preferences file. A missing key reads as "", which callers
     * treat as "not set".
     */
    fun getLocalKV(context: Context, key: String): String {
        // setLocalKV uses the same file name; changing one without the other would split reads
        // from writes.
        val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        // getString is typed nullable, so the elvis keeps the result non-null.
        return pref.getString(key, "") ?: ""
    }

    /**
     * commit() writes synchronously, so a following read sees the new value.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * A stored "api_host" wins over the built-in address. A trailing slash is dropped so the
     * paths below can always start with "/".
     */
    private fun getBaseUrl(context: Context): String {
        var host = getLocalKV(context, "api_host")
        if (host == "") {
            host = context.getString(R.string.api_host)
        }
        return host.trimEnd('/')
    }

    private fun encode(value: String): String {
        // Form encoding: a space becomes "+" and "&" becomes "%26", so a value cannot break the
        // query apart.
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Sends a GET with the given parameters (each value URL-encoded) and returns the body as
     * UTF-8 text. Any failure, or a status other than 200, gives "".
     */
    private fun httpGet(url: String, params: List<Pair<String, String>>): String {
        var full = url
        if (params.isNotEmpty()) {
            val query = params.joinToString("&") { it.first + "=" + encode(it.second) }
            // A url that already has a query gets "&" instead of a second "?".
            full += (if (url.contains("?")) "&" else "?") + query
        }
        var conn: HttpURLConnection? = null
        try {
            conn = URL(full).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            // Ten-second limits for connecting and for each read, so a dead server gives up
            // instead of holding the background thread.
            conn.readTimeout = 10000
            conn.useCaches = false
            // Reading responseCode performs the request. Any status other than 200, including
            // other 2xx codes, returns "" before the body is read.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                return ""
            }
            // use closes the reader once the whole body has been read.
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        } finally {
            // Runs on every return path, including the early ones.
            conn?.disconnect()
        }
    }

    fun sendVerify(context: Context, phone: String): String {
        return httpGet(getBaseUrl(context) + "/sendverify", listOf(Pair("phone", phone)))
    }

    fun doLogin(context: Context, account: String, verify: String, passwd: String): String {
        return sendAccount(context, "/login", account, verify, passwd)
    }

    fun doRegister(context: Context, account: String, verify: String, passwd: String): String {
        return sendAccount(context, "/register", account, verify, passwd)
    }

    /** Login and register send the same fields, with the guest code the account takes over. */
    private fun sendAccount(context: Context, path: String, account: String, verify: String, passwd: String): String {
        // The code is whatever updateInfo stored under "code"; before any info has arrived it is
        // sent empty.
        return httpGet(getBaseUrl(context) + path, listOf(
            Pair("account", account),
            Pair("verify", verify),
            Pair("passwd", passwd),
            Pair("code", getLocalKV(context, "code"))
        ))
    }

    fun getInfo(context: Context): String {
        // Sends only the code, so it works without login; InfoTask uses it when no token is
        // stored.
        return httpGet(getBaseUrl(context) + "/info", listOf(Pair("code", getLocalKV(context, "code"))))
    }

    fun getUserInfo(context: Context): String {
        // With no token stored this would send an empty token; InfoTask only calls it when isLogin
        // is true.
        return httpGet(getBaseUrl(context) + "/userinfo", listOf(Pair("token", getLocalKV(context, "user_token"))))
    }

    fun getRules(context: Context): String {
        return httpGet(getBaseUrl(context) + "/rules", listOf())
    }

    fun bindRecomm(context: Context, recomm: String): String {
        // Reads both the token and the code from the store; either may go out empty.
        return httpGet(getBaseUrl(context) + "/bind", listOf(
            Pair("recomm", recomm),
            Pair("token", getLocalKV(context, "user_token")),
            Pair("code", getLocalKV(context, "code"))
        ))
    }

    /**
     * GET of a full address taken from the stored info, with token and code appended.
     */
    fun getAction(context: Context, url: String): String {
        // The token and code go into the address itself, so no separate parameters are passed.
        return httpGet(build_url(context, url, ""), listOf())
    }

    /**
     * Stores every key of the info object as text; arrays and objects keep their JSON text. Empty
     * or unreadable text changes nothing. "info_time" records when this happened, in seconds.
     */
    fun updateInfo(context: Context, json: String) {
        if (json == "") return
        val jsonObj: JSONObject
        try {
            // Only a JSON object is accepted; an array or other text throws, and the store is left
            // unchanged.
            jsonObj = JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        val keys = jsonObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Keys already stored under the same name are overwritten; stored keys absent from the
            // response keep their old values.
            setLocalKV(context, key, jsonObj.get(key).toString())
        }
        setLocalKV(context, "info_time", (System.currentTimeMillis() / 1000).toString())
    }

    /**
     * Same session fields as LoginTask, each written only when present, and only when code is 0.
     * The embedded code_info then goes through updateInfo.
     */
    fun updateUserInfo(context: Context, json: String) {
        if (json == "") return
        try {
            val jsonObj = JSONObject(json)
            // A response without code, or with a code other than 0, stores nothing, so a failed
            // lookup keeps the previous session fields.
            if (!jsonObj.has("code")) return
            // code may be a JSON number or a string; toString followed by parseInt handles both,
            // e.g. 0 and "0", while a non-numeric code ends in the NumberFormatException catch.
            if (Integer.parseInt(jsonObj.get("code").toString()) != 0) return
            if (jsonObj.has("level")) {
                setLocalKV(context, "user_level", jsonObj.get("level").toString())
            }
            if (jsonObj.has("level_name")) {
                setLocalKV(context, "level_name", jsonObj.get("level_name").toString())
            }
            if (jsonObj.has("endtime")) {
                setLocalKV(context, "user_endtime", jsonObj.get("endtime").toString())
            }
            if (jsonObj.has("username")) {
                setLocalKV(context, "user_nick", jsonObj.get("username").toString())
            }
            if (jsonObj.has("code_info")) {
                updateInfo(context, jsonObj.get("code_info").toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Appends the session token and device code, then extra as given (for example
     * "&weixin=1&alipay=0").
     */
    fun build_url(context: Context, url: String, extra: String): String {
        val sep = if (url.contains("?")) "&" else "?"
        return url + sep + "token=" + encode(getLocalKV(context, "user_token")) +
                "&code=" + encode(getLocalKV(context, "code")) + extra
    }

    fun isLogin(context: Context): Boolean {
        // Any non-empty token counts; it is not checked with the server here.
        return getLocalKV(context, "user_token") != ""
    }

    fun logout(context: Context) {
        // Clears only the session fields, keeping code and the stored info, so the public info
        // still works after logout.
        setLocalKV(context, "user_token", "")
        setLocalKV(context, "user_level", "")
        setLocalKV(context, "level_name", "")
        setLocalKV(context, "user_endtime", "")
        setLocalKV(context, "user_nick", "")
    }

    fun getVersionName(context: Context): String {
        try {
            // versionName may be null in the package info; both that case and a failed lookup give
            // "".
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Opens the address in the system browser (or whichever app handles it).
     */
    fun openUrl(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets this start from a context that is not an activity; a failure such as
            // no app handling the address is only logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the address in the in-app page.
     */
    fun openCustomUrl(context: Context, url: String) {
        val intent = Intent(context, WebActivity::class.java)
        intent.putExtra("url", url)
        // Starting an activity from a non-activity context needs NEW_TASK; an activity starts it
        // within its own task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * In-app page whose result comes back to activity.onActivityResult as requestCode.
     */
    fun openCustomUrlnew(activity: Activity, url: String, requestCode: Int) {
        val intent = Intent(activity, WebActivity::class.java)
        intent.putExtra("url", url)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Like openCustomUrlnew, but also passes a title to WebActivity.
     */
    fun openWebUrl(activity: Activity, title: String, url: String, requestCode: Int) {
        val intent = Intent(activity, WebActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("url", url)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * True when some installed activity handles ACTION_VIEW of the address, e.g. "weixin://".
     */
    fun canOpenUrl(context: Context, url: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Only asks the package manager; nothing is started.
            return context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Seconds since the info was last stored; when it never was, the current time in seconds.
     */
    fun getUpdateInterval(context: Context): Long {
        val now = System.currentTimeMillis() / 1000
        // An unset or non-numeric value returns now itself, far larger than a real interval.
        // Otherwise, e.g. stored 1000 and now 1600, the result is 600.
        val last = getLocalKV(context, "info_time").toLongOrNull() ?: return now
        return now - last
    }

    /**
     * Refreshes the stored info in the background: the user info when logged in, the public info
     * otherwise. The response body is the result.
     */
    open class InfoTask : AsyncTask<Context, Void, String>() {
        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            val response_str: String
            if (CommUrlApi.isLogin(context)) {
                response_str = CommUrlApi.getUserInfo(context)
                CommUrlApi.updateUserInfo(context, response_str)
            } else {
                response_str = CommUrlApi.getInfo(context)
                CommUrlApi.updateInfo(context, response_str)
            }
            return response_str
        }
    }
}
