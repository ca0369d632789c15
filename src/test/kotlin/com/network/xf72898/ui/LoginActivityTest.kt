/*
 * Exercises LoginActivity against the stub server: account login, input checks, registration,
 * phone login with a verify code, and the forgot-password link. Outcomes are read from toasts and
 * from the local key-value store through CommUrlApi.getLocalKV, so each check pairs a message with
 * the session fields that were or were not stored. Views are found by hint or by label, and submit
 * resets the toast first so that waitFor reacts only to the reply to that tap. Account names and
 * phone numbers are derived from System.nanoTime because the stub keeps accounts between tests, as
 * the duplicate-registration test shows.
 */
package com.network.xf72898.ui

import android.app.Activity
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.find
import com.network.xf72898.StubServer.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun pointAtStub() {
        StubServer.pointAppAt(RuntimeEnvironment.getApplication())
    }

    /**
     * setup() takes the activity through create, start and resume, so the form is laid out and
     * clickable.
     */
    private fun open(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Up to six digits from the clock, e.g. "user123456", so each test registers a name not used
     * before.
     */
    private fun newName() = "user" + System.nanoTime() % 1000000

    /**
     * Null when no toast has appeared since the last ShadowToast.reset().
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The EditText showing that hint. */
    private fun Activity.edit(hint: String): EditText {
        // Returns the view and all of its descendants depth first, whatever their visibility.
        fun walk(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        // single throws if no EditText, or more than one, carries that hint.
        return walk(window.decorView).filterIsInstance<EditText>().single { it.hint?.toString() == hint }
    }

    private fun Activity.tap(label: String) = find(this, label).performClick()

    /** Fills the account form, taps the button and waits for the next toast. */
    private fun LoginActivity.submit(account: String, passwd: String, button: String = "登     录") {
        // Without this, a toast from an earlier submit would satisfy waitFor at once.
        ShadowToast.reset()
        edit("输入账号").setText(account)
        edit("输入密码").setText(passwd)
        // The button labels contain runs of spaces exactly as shown on screen. The default taps
        // login, and the register test passes its own label.
        tap(button)
        waitFor { toast() != null }
    }

    /**
     * An unset key reads as "", which the failure tests rely on.
     */
    private fun kv(key: String) = CommUrlApi.getLocalKV(RuntimeEnvironment.getApplication(), key)

    @Test
    fun accountLoginStoresSessionAndCloses() {
        val name = newName()
        // Creates the account directly through the stub's register endpoint, with an empty code,
        // before the screen opens.
        StubServer.get("/register?account=$name&passwd=secret1&code=")
        val activity = open()
        assertTrue(activity.edit("输入密码").transformationMethod is PasswordTransformationMethod)
        activity.submit(name, "secret1")
        assertEquals("登录成功", toast())
        assertTrue(kv("user_token").isNotEmpty())
        // The level, level name and end time are the values the stub gives a new account.
        assertEquals("1", kv("user_level"))
        assertEquals("普通会员", kv("level_name"))
        assertEquals("0", kv("user_endtime"))
        assertEquals(name, kv("user_nick"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accountRulesAndWrongPasswordStoreNothing() {
        val name = newName()
        StubServer.get("/register?account=$name&passwd=secret1&code=")
        val activity = open()
        // The checks run in order: empty account, a five-character password, then a wrong
        // password. Each one stops the login without storing a session.
        activity.submit("", "secret1")
        assertEquals("账号不能为空", toast())
        activity.submit(name, "12345")
        assertEquals("密码格式不对，账号6-30个字符", toast())
        activity.submit(name, "wrong12")
        assertEquals("账号或密码错误", toast())
        // "" shows that no token or nick was saved by any of the three attempts.
        assertEquals("", kv("user_token"))
        assertEquals("", kv("user_nick"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun registerThenDuplicateIsRefused() {
        val name = newName()
        val first = open()
        // Uses the register button instead of login. Success stores a session just as login does.
        first.submit(name, "secret1", "注     册")
        assertEquals("注册成功", toast())
        assertTrue(kv("user_token").isNotEmpty())
        assertEquals(name, kv("user_nick"))
        assertTrue(first.isFinishing)

        val second = open()
        // The same name on a fresh screen is refused, and that screen stays open.
        second.submit(name, "secret1", "注     册")
        assertEquals("账号已存在", toast())
        assertFalse(second.isFinishing)
    }

    @Test
    fun phoneLoginWithVerifyCode() {
        val activity = open()
        // Switches the form to phone login, which adds the phone, code and send-code views.
        activity.tap("手机登录")
        val button = find(activity, "发送验证码")

        // Ten digits fail the local format check, so the button keeps its label and stays enabled.
        activity.edit("手机号码").setText("1380000000")
        button.performClick()
        assertEquals("手机号码格式不对", toast())
        assertEquals("发送验证码", button.text.toString())
        assertTrue(button.isEnabled)

        // "139" plus a value from 10000000 to 99999999 gives eleven digits. For example, a
        // remainder of 1234 yields "13910001234".
        val phone = "139" + (10000000 + System.nanoTime() % 90000000)
        activity.edit("手机号码").setText(phone)
        ShadowToast.reset()
        button.performClick()
        waitFor { button.text.startsWith("重发(") }
        // The countdown label is 重发( followed by a two-digit number in the fifties, and the button
        // stays disabled while it runs.
        assertTrue(button.text.toString(), button.text.matches(Regex("重发\\(5\\d\\)")))
        assertFalse(button.isEnabled)
        waitFor { toast() != null }
        assertEquals("验证码已发送", toast())

        val prefix = "verify code for $phone: "
        // The stub logs each code with this prefix. The last matching line is used in case the
        // phone got several codes.
        waitFor { StubServer.log.any { it.startsWith(prefix) } }
        val code = StubServer.log.last { it.startsWith(prefix) }.removePrefix(prefix).trim()
        activity.edit("验证码").setText(code)
        ShadowToast.reset()
        activity.tap("登     录")
        waitFor { toast() != null }
        assertEquals("登录成功", toast())
        // For phone login the stored nick is the phone number itself.
        assertEquals(phone, kv("user_nick"))
        assertTrue(kv("user_token").isNotEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forgotPasswordOpensStoredPage() {
        val activity = open()
        activity.tap("忘记密码?")
        // With no stored api_forgot, the link opens nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        val forgot = StubServer.url + "/forgot"
        // Once an address is stored, the same tap opens WebActivity with that address in its "url"
        // extra.
        CommUrlApi.setLocalKV(activity, "api_forgot", forgot)
        activity.tap("忘记密码?")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        assertEquals(forgot, started.getStringExtra("url"))
    }
}
