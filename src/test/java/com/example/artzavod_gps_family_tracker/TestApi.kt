package com.example.artzavod_gps_family_tracker

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import com.example.artzavod_gps_family_tracker.network.ApiHostRouter
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import stubserver.StubApiServer

/**
 * The stand-in API for tests: started once on four free ports, which the api.bases setting names, unless a
 * run already points api.bases at a server that it started (the README's start command).
 */
object TestApi {
    const val TOKEN = "demo-token"

    val bases: List<String> by lazy {
        if (System.getProperty("api.bases") == null) {
            val ports = IntArray(4) { ServerSocket(0).use { it.localPort } }
            System.setProperty("api.bases", StubApiServer(TOKEN, *ports).bases())
        }
        System.getProperty("api.bases").split(',')
    }

    /** Every port answers, no host is sticky, and the app holds the token as sign-in would leave it. */
    fun reset(context: Context) {
        bases.indices.forEach { setMode(it, "ok") }
        ApiHostRouter.clearForTests()
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token", TOKEN).commit()
    }

    /** "ok", "502" or "refuse" for the base at [index], asked of the first other base that still listens. */
    fun setMode(index: Int, mode: String) {
        val port = bases[index].substringAfterLast(':')
        check(bases.filterIndexed { i, _ -> i != index }.any { via ->
            runCatching {
                val conn = URL("$via/__stub/mode?port=$port&mode=$mode").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.responseCode.also { conn.disconnect() } == 200
            }.getOrDefault(false)
        })
    }

    /** A small valid PNG, as an avatar upload or an image answer carries it. */
    fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
