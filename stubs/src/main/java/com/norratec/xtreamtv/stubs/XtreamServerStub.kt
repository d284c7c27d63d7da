/*
 * STAND-IN, not the real thing: a small local replacement for an IPTV provider's Xtream Codes
 * server, which can't be had here. It serves what PlaylistRepository.parseXtreamApi and the
 * Xtream EPG URL call, from the files of a data folder:
 *   account.json                              {"username": "..", "password": ".."}
 *   live_categories.json, live_streams.json   answers to action=get_live_categories / get_live_streams
 *   vod_categories.json, vod_streams.json     answers to action=get_vod_categories / get_vod_streams
 *   xmltv.xml                                 the EPG, served as xmltv.php
 *   live/<stream_id>.ts, movie/<stream_id>.<container_extension>   the stream files
 * Every request checks the username and password; a wrong pair gets 401.
 * Start: XtreamServerStub.main(<data folder> [port]), listening on 127.0.0.1.
 */
package com.norratec.xtreamtv.stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class XtreamServerStub(private val dataDir: File, port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val account = JsonParser.parseString(File(dataDir, "account.json").readText()).asJsonObject

    /** The server URL a playlist of type 1 takes, without a trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): XtreamServerStub = apply { server.start() }

    override fun close() = server.stop(0)

    private fun authorized(user: String?, pass: String?) =
        user == account.get("username").asString && pass == account.get("password").asString

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val segments = path.trim('/').split('/')
        when {
            path == "/player_api.php" || path == "/xmltv.php" -> {
                if (!authorized(query["username"], query["password"])) {
                    return send(exchange, 401, "application/json", """{"user_info":{"auth":0}}""".toByteArray())
                }
                val file = if (path == "/xmltv.php") "xmltv.xml" else when (query["action"]) {
                    "get_live_categories" -> "live_categories.json"
                    "get_live_streams" -> "live_streams.json"
                    "get_vod_categories" -> "vod_categories.json"
                    "get_vod_streams" -> "vod_streams.json"
                    else -> return send(exchange, 400, "text/plain", "unknown action".toByteArray())
                }
                sendFile(exchange, File(dataDir, file), if (file.endsWith(".xml")) "application/xml" else "application/json")
            }
            segments.size == 4 && (segments[0] == "live" || segments[0] == "movie") -> {
                if (!authorized(segments[1], segments[2])) return send(exchange, 401, "text/plain", "unauthorized".toByteArray())
                sendFile(exchange, File(File(dataDir, segments[0]), File(segments[3]).name), "application/octet-stream")
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun sendFile(exchange: HttpExchange, file: File, type: String) =
        if (file.isFile) send(exchange, 200, type, file.readBytes()) else send(exchange, 404, "text/plain", "not found".toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.getOrElse(0) { "stubs/xtream-example" })
            val stub = XtreamServerStub(dir, args.getOrNull(1)?.toInt() ?: 8080).start()
            println("Xtream stand-in serving ${dir.path} at ${stub.baseUrl}")
        }
    }
}
