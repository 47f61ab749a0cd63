package io.torranix.minecraft

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject

/**
 * The panel's socket: it pushes events as they happen and asks for data through retrievals.
 */
class Socket {
    companion object {
        private var socket: io.socket.client.Socket? = null
        @Suppress("UNCHECKED_CAST")
        private val adapter = Moshi.Builder().build().adapter(Map::class.java) as JsonAdapter<Map<String, Any?>>

        val connected: Boolean
            get() = socket?.connected() ?: false

        fun initialize() {
            // Connects once Info.value is loaded, and again after disconnect() has dropped the socket.
            Main.plugin.scheduleRepeatingTask(::connect, 5)
        }

        private fun connect() {
            if (Info.value == null || socket != null) {
                return
            }

            val options = IO.Options()
            options.query = "token=${Main.plugin.getServerToken()}"
            // One WebSocket connection, without a polling connection to upgrade from.
            options.transports = arrayOf(WebSocket.NAME)
            val socket = IO.socket("https://socket.${Main.environment.appDomain}", options)

            // Events are handled on the host's main thread, as pending events are.
            socket.on("event") { args ->
                val (event, data) = read(args[0])
                if (event != null) {
                    Main.plugin.scheduleDelayedTask({ ServerEvents.handleEvent(event, data) }, 0)
                }
            }

            // A retrieval is answered through its acknowledgement.
            socket.on("retrieve") { args ->
                val (event, data) = read(args[0])
                val answer = ServerEvents.handleRetrievalEvent(event ?: "", data)
                (args.last() as? Ack)?.call(JSONObject(adapter.toJson(answer)))
            }

            this.socket = socket
            socket.connect()
        }

        /**
         * The event name and data of a message from the panel; missing data becomes an empty map.
         */
        @Suppress("UNCHECKED_CAST")
        private fun read(message: Any?): Pair<String?, Map<String, Any?>> {
            val map = adapter.fromJson(message.toString()) ?: mapOf()
            return Pair(map["event"] as? String, map["data"] as? Map<String, Any?> ?: mapOf())
        }

        fun disconnect() {
            socket?.disconnect()
            socket = null
        }
    }
}
