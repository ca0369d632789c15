/*
 * Test support around a stub API server that runs as a child Java process. start launches it once
 * per version and records its port and output list in system properties, so every Robolectric
 * sandbox in the JVM finds the same server. The other helpers point the app at it, register and
 * pay through it, and drive the UI by pumping the main looper and reading or tapping the visible
 * views. Call pointAppAt or startMain before starting activities, because the app reads the host
 * from preferences.
 */
package com.network.xf72898

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.network.xf72898.ui.CommUrlApi
import com.network.xf72898.ui.MainActivity
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts stubs/server once per test JVM (kept in system properties, which every Robolectric
 * sandbox shares) and gives the tests a few ways to wait for and read what the app shows.
 */
object StubServer {

    /**
     * Reading url starts the shared server on first use.
     */
    val url: String get() = "http://127.0.0.1:" + start(null)

    /** Lines the server printed (verify codes among them). */
    @Suppress("UNCHECKED_CAST")
    val log: MutableList<String> get() = System.getProperties()["stub.log.main"] as MutableList<String>

    /** Starts a server (the shared one when version is null) and returns its port. */
    @Synchronized
    fun start(version: String?): Int {
        // A port already recorded for this version returns at once, so the child process starts
        // only once per JVM.
        val key = "stub.port." + (version ?: "main")
        System.getProperty(key)?.let { return it.toInt() }
        // Opening port 0 lets the OS choose a free port; the socket is closed at once, and the
        // port is passed to the child to listen on.
        val port = ServerSocket(0).use { it.localPort }
        // Runs the stub as a single-file Java source program with the same JDK that runs the
        // tests.
        val args = mutableListOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/server/ApiServer.java", port.toString())
        if (version != null) args.add(version)
        val process = ProcessBuilder(args).redirectErrorStream(true).start()
        // The shutdown hook kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = CopyOnWriteArrayList<String>()
        // The output list is stored as an object inside System properties, which accept any value,
        // so other sandboxes can read it through log.
        System.getProperties()["stub.log." + (version ?: "main")] = lines
        // A daemon thread, so reading the child's output never keeps the JVM alive.
        Thread { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 60000
        // Polls every 50 ms for a "listening" line and fails with the output so far if the child
        // dies or 60 seconds pass.
        while (lines.none { it.contains("listening") }) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stub server did not start: $lines" }
            Thread.sleep(50)
        }
        // The port is recorded only after the server is ready, so a failed start is not reused.
        System.setProperty(key, port.toString())
        return port
    }

    /** Points the app at a server, as the api_host setting does. */
    fun pointAppAt(context: Context, host: String = url) {
        // commit writes synchronously, so an activity started right after this reads the new host.
        context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit().putString("api_host", host).commit()
    }

    /** The app's start against the shared server, once its guest code and lines are in. */
    fun startMain(): MainActivity {
        pointAppAt(RuntimeEnvironment.getApplication())
        return started(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    /** Waits until this main screen has its guest code and shows its own imported line, so no start outlives its test. */
    fun started(main: MainActivity): MainActivity {
        // Also waits for the app's own imported line to be shown as the current line.
        waitFor { CommUrlApi.getLocalKV(main, "code") != "" && texts(main).contains("当前线路: 本机线路") }
        return main
    }

    /** Taps a header button of the main screen and opens the screen it starts. */
    fun <T : Activity> open(main: MainActivity, label: String, screen: Class<T>): T {
        find(main, label).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Fails with the intent's text when the click started some other screen.
        check(intent.component!!.className == screen.name) { intent.toString() }
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** The body of a GET from the shared server. */
    fun get(path: String): String = URL(url + path).readText()

    /** Registers a new account and stores its session as LoginActivity does; returns the token. */
    fun login(context: Context): String {
        // The account name adds 12 characters of a random UUID, so every call registers a fresh
        // account.
        val r = JSONObject(get("/register?account=u" + UUID.randomUUID().toString().take(12) + "&passwd=123456&code=" + CommUrlApi.getLocalKV(context, "code")))
        CommUrlApi.setLocalKV(context, "user_token", r.getString("token"))
        CommUrlApi.updateUserInfo(context, r.toString())
        return r.getString("token")
    }

    /** Orders plan 1 (黄金会员) and pays it through the test-only call, with the given expiry. */
    fun pay(token: String, endtime: Long) {
        // The order number is read from the text of the pay page; the !! fails when none is found.
        val order = Regex("订单号 (\\d+)").find(get("/pay?id=1&token=$token"))!!.groupValues[1]
        check(JSONObject(get("/testpay?order=$order&endtime=$endtime")).getInt("code") == 0)
    }

    /** A port nothing listens on. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }.also { check(runCatching { Socket("127.0.0.1", it).close() }.isFailure) }

    /** Runs the main looper until cond holds (background tasks post their results there). */
    fun waitFor(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs the results that background tasks posted to the main looper before the
            // condition is checked; the check repeats every 20 ms until the timeout.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** The texts of the TextViews a person can see. */
    fun texts(activity: Activity): List<String> = shown(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** The views a person can see, from this one down. */
    fun shown(view: View): List<View> {
        // A view that is not visible hides its whole subtree, and the order is depth-first with
        // the parent before its children.
        if (view.visibility != View.VISIBLE) return emptyList()
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { shown(view.getChildAt(it)) } else emptyList()
        return listOf(view) + children
    }

    /** The shown TextView with that text. */
    fun find(activity: Activity, text: String): TextView =
        shown(activity.window.decorView).filterIsInstance<TextView>().last { it.text.toString() == text }

    /** Taps an alert button: its label lies over the image that takes the tap, drawn just before it. */
    fun tapAlert(activity: Activity, label: String) {
        val tip = find(activity, label)
        val parent = tip.parent as ViewGroup
        // The tap goes to the sibling just before the label, which is the image that takes the
        // tap.
        parent.getChildAt(parent.indexOfChild(tip) - 1).performClick()
        // Idling lets the effects that the tap posted run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
