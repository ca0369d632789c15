package com.network.xf72898.util

import android.util.Base64
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Two small helpers: decode turns base64 share text into a string for parseVmess, and tcping times
 * one TCP connect and returns the result as text such as "42ms".
 */
object Utils {

    /**
     * Base64 text (standard, then URL-safe) to UTF-8; "" when it does not decode. The decoder skips
     * characters outside its alphabet, so text holding '-' or '_' tries URL-safe first.
     */
    fun decode(text: String): String {
        val t = text.trim()
        val std = Base64.NO_WRAP
        val url = Base64.URL_SAFE or Base64.NO_WRAP
        // For example, "ab-c" tries URL-safe first, while text holding both '-' and '+' tries
        // standard first.
        val urlFirst = (t.contains('-') || t.contains('_')) && !t.contains('+') && !t.contains('/')
        for (flags in if (urlFirst) intArrayOf(url, std) else intArrayOf(std, url)) {
            try {
                return String(Base64.decode(t, flags), Charsets.UTF_8)
            } catch (e: Exception) {
            }
        }
        return ""
    }

    /** Times one TCP connect; "-1ms" on failure. Blocks, so call it off the main thread. */
    fun tcping(address: String, port: Int): String {
        val socket = Socket()
        try {
            val start = System.currentTimeMillis()
            // Waits at most 3000 ms; a timeout, a refused connection or an unresolvable address
            // all give "-1ms".
            socket.connect(InetSocketAddress(address, port), 3000)
            return "${System.currentTimeMillis() - start}ms"
        } catch (e: Exception) {
            return "-1ms"
        } finally {
            // Errors from close are swallowed, so the result already returned from the try block
            // stands.
            try {
                socket.close()
            } catch (e: Exception) {
            }
        }
    }
}
