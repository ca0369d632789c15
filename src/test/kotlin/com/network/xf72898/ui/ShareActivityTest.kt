/*
 * Tests the share screen opened from the main screen: its own code, the QR image, the copy and
 * save buttons, binding a recommender, and the rules overlay. Setup starts the main screen and
 * keeps the device code it stored. openShare first binds one other guest to that code through the
 * stub, then waits for the count text, so every test begins with one referral and the share info
 * loaded. answerAll swaps in a throwaway server that gives one fixed reply, to test non-JSON or
 * partial replies. Closing it stops that server but leaves the app pointed at its port.
 */
package com.network.xf72898.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.graphics.Color
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.network.xf72898.StubServer
import com.network.xf72898.StubServer.find
import com.network.xf72898.StubServer.texts
import com.network.xf72898.StubServer.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

    private lateinit var main: MainActivity
    private lateinit var code: String

    @Before
    fun startMain() {
        main = StubServer.startMain()
        // Read after startMain, which has stored the code by then.
        code = CommUrlApi.getLocalKV(main, "code")
    }

    /**
     * Parses the stub's reply, and throws if the reply is not JSON.
     */
    private fun get(path: String) = JSONObject(StubServer.get(path))

    /** Another guest's code, as a new device gets it. */
    private fun otherCode() = get("/info?code=").getString("code")

    /** Opens the share screen after one other guest has bound to this code; the shown count proves its info arrived. */
    private fun openShare(): ShareActivity {
        // The stub answers a successful bind with code 0.
        assertEquals(0, get("/bind?recomm=$code&code=" + otherCode()).getInt("code"))
        val a = StubServer.open(main, "推广分享", ShareActivity::class.java)
        // Waiting for this text ensures the screen's info request has returned before any test
        // asserts.
        waitFor { texts(a).contains("已推广1人,共10个金币") }
        return a
    }

    private fun edits(a: ShareActivity) = StubServer.shown(a.window.decorView).filterIsInstance<EditText>()
    private fun recommEdit(a: ShareActivity) = edits(a).single { it.hint == "输入对方推广码" }
    /** Points the app at a server that answers every request with body, until closed. */
    private fun answerAll(context: Context, body: String): AutoCloseable {
        // Port 0 lets the system choose a free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 in sendResponseHeaders means chunked transfer. The body is written and the
        // stream closed, which ends the reply.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
        server.start()
        StubServer.pointAppAt(context, "http://127.0.0.1:" + server.address.port)
        // stop(0) shuts the server down at once. The app is still pointed at its now-closed port.
        return AutoCloseable { server.stop(0) }
    }

    /**
     * !! throws if nothing has been copied.
     */
    private fun clip(a: ShareActivity) = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun showsOwnCodeCountsAndQrOfShareLink() {
        val a = openShare()
        // The own code sits in a field with no key listener, so it can't be typed into.
        assertTrue(edits(a).any { it.text.toString() == code && it.keyListener == null })
        // The QR image is the only shown ImageView whose bitmap is exactly as wide as its layout
        // width.
        val qr = StubServer.shown(a.window.decorView).filterIsInstance<ImageView>()
            .mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap?.takeIf { b -> b.width == it.layoutParams.width } }.single()
        val link = CommUrlApi.getLocalKV(a, "api_share") + "/redirect?code=" + code
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "utf-8", EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H)
        // The reference matrix is encoded at the image's size with the same charset and error
        // correction, so the two match pixel for pixel.
        val expected = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, qr.width, qr.height, hints)
        // The logo covers the centre; every other pixel is the code's.
        val centre = qr.width / 4 until qr.width * 3 / 4
        // Outside the skipped middle square, a pixel must be black exactly where the matrix bit is
        // set. For a 400-pixel image, x and y from 100 to 299 are skipped.
        for (y in 0 until qr.height) for (x in 0 until qr.width) {
            if (x in centre && y in centre) continue
            assertEquals(expected.get(x, y), qr.getPixel(x, y) == Color.BLACK)
        }
    }

    @Test
    fun copyButtonsAndSaveQr() {
        val a = openShare()
        find(a, "复制").performClick()
        assertEquals(code, clip(a))
        assertEquals("推广码已复制", ShadowToast.getTextOfLatestToast())
        find(a, "复制链接").performClick()
        // The link copy is api_share_text, a space, then api_share_url, and that text contains the
        // code.
        assertEquals(CommUrlApi.getLocalKV(a, "api_share_text") + " " + CommUrlApi.getLocalKV(a, "api_share_url"), clip(a))
        assertTrue(clip(a).contains(code))
        assertEquals("分享链接已复制", ShadowToast.getTextOfLatestToast())
        find(a, "保存二维码").performClick()
        assertEquals("二维码已保存到相册", ShadowToast.getTextOfLatestToast())
        // Saving inserts a row into the external images collection.
        assertTrue(shadowOf(a.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
        // Before any share address is stored, saving does not crash.
        CommUrlApi.setLocalKV(a, "api_share_qr", "")
        find(a, "保存二维码").performClick()
    }

    @Test
    fun bindRejectsEmptyAndUnknownCodes() {
        val a = openShare()
        // An empty field is refused before any request is made.
        find(a, "绑定").performClick()
        assertEquals("推广人不能为空", ShadowToast.getTextOfLatestToast())
        // Seven characters, while device codes are six, so the stub knows no such code.
        recommEdit(a).setText("ZZZZZZZ")
        find(a, "绑定").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "推广码不存在" }
        // A failed bind stores nothing, and the field and button stay usable.
        assertEquals("", CommUrlApi.getLocalKV(a, "recomm_code"))
        assertNotNull(recommEdit(a).keyListener)
        assertTrue(recommEdit(a).isEnabled && texts(a).contains("绑定"))
        // A reply that is not JSON still takes the loading overlay away.
        answerAll(a, "<html>busy</html>").use {
            find(a, "绑定").performClick()
            // The loading overlay text must be gone even after a reply that isn't JSON.
            waitFor { !texts(a).contains("提交中..") }
        }
    }

    @Test
    fun bindRightCodeLocksFieldAndCreditsRecommender() {
        val fresh = get("/info?code=")
        // A newly issued guest code has no referrals yet.
        assertEquals(0, fresh.getInt("share_num"))
        val recomm = fresh.getString("code")
        val a = openShare()
        recommEdit(a).setText(recomm)
        find(a, "绑定").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "绑定成功" }
        assertEquals(recomm, CommUrlApi.getLocalKV(a, "recomm_code"))
        assertFalse(texts(a).contains("绑定"))
        // After a bind, the button is removed and the field is disabled.
        assertFalse(recommEdit(a).isEnabled)
        val info = get("/info?code=$recomm")
        // The recommender is credited one referral and 10.
        assertEquals(1, info.getInt("share_num"))
        assertEquals(10, info.getInt("share_mz"))

        val again = StubServer.open(main, "推广分享", ShareActivity::class.java)
        // A reopened screen restores the bound code from recomm_code and keeps the field
        // read-only.
        assertEquals(recomm, recommEdit(again).text.toString())
        assertNull(recommEdit(again).keyListener)
        assertFalse(texts(again).contains("绑定"))
    }

    @Test
    fun rulesOverlayShowsServerTableAndHidesOnTap() {
        val a = openShare()
        // The rules table is hidden until asked for.
        assertFalse(texts(a).contains("推广人数"))
        find(a, "查看推广规则").performClick()
        // The table rows come from the server after the tap, so they are polled.
        waitFor { texts(a).containsAll(listOf("推广人数", "奖励金币", "1-9人", "每人10金币", "50人以上")) }
        (find(a, "推广人数").parent as View).performClick()
        // Tapping the row's parent hides the whole table and leaves the link shown.
        assertFalse(texts(a).contains("推广人数"))
        assertTrue(texts(a).contains("查看推广规则"))
        // Rules that come with no colors are still drawn.
        CommUrlApi.setLocalKV(main, "colors", "")
        // The reply holds a rules array with no colors key, and the colors KV was cleared just
        // before.
        answerAll(main, """{"rules":[["推广人数","奖励金币"]]}""").use {
            val b = StubServer.open(main, "推广分享", ShareActivity::class.java)
            find(b, "查看推广规则").performClick()
            waitFor { texts(b).contains("奖励金币") }
        }
    }
}
