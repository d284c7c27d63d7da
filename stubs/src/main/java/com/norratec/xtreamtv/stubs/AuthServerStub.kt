/*
 * STAND-IN, not the real thing: a plain local replacement for the app's sign-in server
 * (auth.example), which is not rebuilt. It only answers the four calls of
 * data/remote/AuthApiService.kt so the app's code can run:
 *   POST auth/login            tokens for any non-empty email and password, else 401
 *   GET  auth/refresh          new tokens for a valid refresh token, else 401
 *   GET  auth/me               the profile for a valid access token, else 401
 *   POST auth/logout           success, and the access token stops working
 * Every profile is unpaid (plan "free", inactive). Only a test's own call to setSubscription
 * changes that; no start option or setting does.
 * Start: AuthServerStub.main([port]), listening on 127.0.0.1; point the app at it with
 * -Dxtreamtv.authBaseUrl=http://127.0.0.1:<port>/api/v1/
 */
package com.norratec.xtreamtv.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AuthServerStub(port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val accessTokens = ConcurrentHashMap<String, String>() // token -> email
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val subscriptions = ConcurrentHashMap<String, Map<String, Any>>()

    /** The base URL AuthRepository takes through -Dxtreamtv.authBaseUrl. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        server.createContext("/api/v1/auth/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): AuthServerStub = apply { server.start() }

    override fun close() = server.stop(0)

    /** For tests only: the subscription that this email's profile reports from now on. */
    fun setSubscription(email: String, plan: String, isActive: Boolean, expiry: Long) {
        subscriptions[email] = mapOf("plan" to plan, "is_active" to isActive, "expiry" to expiry)
    }

    /** For tests only: every access token issued so far stops working, as when it expires. */
    fun expireAccessTokens() = accessTokens.clear()

    private fun issueTokens(email: String): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = email
        refreshTokens[refresh] = email
        return JsonObject().apply { addProperty("access_token", access); addProperty("refresh_token", refresh) }
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when (exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api/v1/auth/")) {
            "POST login" -> {
                val body = runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }.getOrNull()
                val email = body?.get("email")?.asString.orEmpty()
                val password = body?.get("password")?.asString.orEmpty()
                if (email.isBlank() || password.isBlank()) send(exchange, 401, mapOf("detail" to "Invalid credentials"))
                else send(exchange, 200, issueTokens(email))
            }
            "GET refresh" -> {
                val email = query["refresh_token"]?.let { refreshTokens.remove(it) }
                if (email == null) send(exchange, 401, mapOf("detail" to "Invalid refresh token"))
                else send(exchange, 200, issueTokens(email))
            }
            "GET me" -> {
                val email = bearer?.let { accessTokens[it] }
                    ?: return send(exchange, 401, mapOf("detail" to "Invalid or expired token"))
                val subscription = subscriptions[email] ?: mapOf("plan" to "free", "is_active" to false, "expiry" to 0L)
                send(exchange, 200, mapOf("user_id" to "user-" + email.hashCode().toUInt(), "email" to email, "subscription" to subscription))
            }
            "POST logout" -> {
                bearer?.let { accessTokens.remove(it) }
                send(exchange, 200, mapOf("detail" to "Logged out", "success" to true))
            }
            else -> send(exchange, 404, mapOf("detail" to "Not found"))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = AuthServerStub(args.getOrNull(0)?.toInt() ?: 8081).start()
            println("Sign-in stand-in at ${stub.baseUrl}")
        }
    }
}
