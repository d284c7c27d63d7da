/*
 * Stand-in for the app's update backend (the real one can't be had here), written from
 * UpdateManager's calls only. GET /app/version answers the version code and name of the newest
 * APK in the folder it is given (read with `aapt dump badging`) and its download URL; GET
 * /files/<name> serves that APK. Listens on 127.0.0.1 only.
 */
package com.norratec.xtreamtv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.google.gson.JsonObject
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val folder: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/app/version") { exchange ->
            val apk = folder.listFiles { f -> f.name.endsWith(".apk") }?.maxByOrNull { it.lastModified() }
            if (apk == null) return@createContext exchange.send(404, "no APK in ${folder.path}")
            val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
            val code = Regex("versionCode='(\\d+)'").find(badging)?.groupValues?.get(1)
            val name = Regex("versionName='([^']*)'").find(badging)?.groupValues?.get(1)
            if (code == null || name == null) return@createContext exchange.send(500, "unreadable APK ${apk.name}")
            exchange.send(200, JsonObject().apply {
                addProperty("version_code", code.toInt())
                addProperty("version_name", name)
                addProperty("apk_url", "$baseUrl/files/${apk.name}")
            }.toString())
        }
        server.createContext("/files/") { exchange ->
            val file = File(folder, exchange.requestURI.path.removePrefix("/files/"))
            if (file.parentFile != folder || !file.isFile) return@createContext exchange.send(404, "not found")
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun HttpExchange.send(status: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

/** Usage: UpdateServer <folder with the APK> [port] */
fun main(args: Array<String>) {
    val server = UpdateServer(File(args[0]).absoluteFile, args.getOrNull(1)?.toInt() ?: 8090).start()
    println("Update server for ${args[0]} at ${server.baseUrl}")
}
