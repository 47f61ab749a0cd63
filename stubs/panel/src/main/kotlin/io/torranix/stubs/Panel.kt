// Stand-in for the Torranix panel, a web service that commands game servers and cannot be had here. It serves the
// REST API and the socket that the plug-in calls, answering from its data file (panel.json) and from each request.
package io.torranix.stubs

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private const val PASSWORD = "torranix"

/** Accepts requests that bear [token]; answers from [data], re-read for each request; serves TLS with [keystore]. */
class Panel(private val token: String, private val data: File, private val keystore: File) {
    private val json = ObjectMapper()
    private val pending = ArrayList<Map<String, Any?>>()
    private lateinit var api: HttpsServer
    private lateinit var socket: SocketIOServer

    /** While set, saves of player details are answered only once it is counted down. */
    @Volatile var holdSaves: CountDownLatch? = null

    fun start() {
        val keyStore = KeyStore.getInstance("PKCS12")
        keystore.inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, PASSWORD.toCharArray())
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers.keyManagers, null, null)
        api = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        api.httpsConfigurator = HttpsConfigurator(sslContext)
        api.createContext("/server/community/", ::handle)
        api.start()

        val configuration = Configuration()
        configuration.hostname = "127.0.0.2"
        configuration.port = 443
        configuration.keyStoreFormat = "PKCS12"
        configuration.keyStorePassword = PASSWORD
        configuration.keyStore = keystore.inputStream()
        configuration.socketConfig.isReuseAddress = true
        configuration.setAuthorizationListener { it.getSingleUrlParam("token") == token }
        socket = SocketIOServer(configuration)
        socket.addConnectListener { println("Socket connected: ${it.sessionId}") }
        socket.addDisconnectListener { println("Socket disconnected: ${it.sessionId}") }
        socket.start()
    }

    val connected: Boolean
        get() = socket.allClients.isNotEmpty()

    fun stop() {
        api.stop(0)
        socket.stop()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/server/community/")
        val body = exchange.requestBody.readBytes().decodeToString()
        println("${exchange.requestMethod} $path${exchange.requestURI.rawQuery?.let { "?$it" } ?: ""} $body")
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return answer(exchange, 401, "")
        }
        val route = "${exchange.requestMethod} $path"
        when {
            route == "GET info" -> answer(exchange, 200, json.writeValueAsString(json.readTree(data)["info"]))
            route == "POST check-player" -> {
                val form = body.split("&").associate {
                    URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
                }
                val refusal = json.readTree(data)["refused"]?.get(form["name"])?.asText()
                val result = if (refusal != null) mapOf("code" to 1, "message" to refusal)
                    else mapOf("code" to 0, "joinMessage" to "Welcome to the community, ${form["name"]}!")
                answer(exchange, 200, json.writeValueAsString(result))
            }
            route == "GET pending-events" -> {
                val events = synchronized(pending) { pending.toList().also { pending.clear() } }
                answer(exchange, 200, json.writeValueAsString(events))
            }
            route.matches(Regex("GET players/[^/]+/link-code")) ->
                answer(exchange, 200, (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(""))
            route.matches(Regex("POST (online-players|players/[^/]+/disconnected)")) -> answer(exchange, 200, "")
            route == "POST modules/playerDetails/details" -> {
                holdSaves?.await()
                answer(exchange, 200, "")
            }
            else -> answer(exchange, 404, "")
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** `event <name> <json data>` pushes or queues a panel event; `get <name> <json data>` asks the connected servers for data. */
    fun console(line: String) {
        val words = line.trim().split(" ", limit = 3)
        val message = mapOf("event" to words.getOrNull(1), "data" to json.readValue(words.getOrElse(2) { "{}" }, Map::class.java))
        when {
            words[0] == "event" && connected -> {
                socket.broadcastOperations.sendEvent("event", message)
                println("Pushed ${words[1]} over the socket.")
            }
            words[0] == "event" -> {
                synchronized(pending) { pending += message }
                println("Queued ${words[1]} for pending-events.")
            }
            // Each connected server answers.
            words[0] == "get" && connected -> socket.allClients.forEach {
                it.sendEvent("retrieve", object : AckCallback<Any>(Any::class.java, 10) {
                    override fun onSuccess(result: Any?) = println("Answer to ${words[1]}: ${json.writeValueAsString(result)}")

                    override fun onTimeout() = println("No answer to ${words[1]}.")
                }, message)
            }
            words[0] == "get" -> println("No server is connected to the socket.")
            else -> println("Lines: event <name> <json data>, get <name> <json data>")
        }
    }
}

/** Arguments: the server token it accepts, and optionally its data file (panel.json beside the jar's folder). */
fun main(args: Array<String>) {
    val folder = File(Panel::class.java.protectionDomain.codeSource.location.toURI()).parentFile.parentFile
    val panel = Panel(args[0], args.getOrNull(1)?.let(::File) ?: File(folder, "panel.json"), File(folder, "keystore.p12"))
    panel.start()
    println("Panel stand-in serving https://api.app-host.example/server/community/ and https://socket.app-host.example")
    generateSequence(::readLine).forEach {
        try {
            panel.console(it)
        } catch (e: Exception) {
            println("Could not read that line: ${e.message}")
        }
    }
}
