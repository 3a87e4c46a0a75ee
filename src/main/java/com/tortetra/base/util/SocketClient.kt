/*
 * Keeps one TCP connection to a configured host, with all socket work on IO coroutines and every
 * listener callback switched onto the Main dispatcher. connect closes any earlier connection, then
 * openConnection opens the socket, reports success and starts a heartbeat loop and a receive loop.
 * Errors from connecting, from a failed heartbeat or from the receive loop all reach
 * handleConnectError. It reports the error and, unless stop was called, starts a bounded retry
 * loop. The socket, the streams, the job handles and the stopped flag are shared by all these
 * coroutines.
 */
package com.tortetra.base.util

import com.tortetra.common.util.Logger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class SocketClient private constructor(private val config: Config) {

    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Set by stop and cleared by connect; handleConnectError and the receive loop check it so that
     * failures after stop do not start reconnecting.
     */
    private var stopped = false
    private var reconnectJob: Job? = null
    private var receiveJob: Job? = null
    private var heartbeatJob: Job? = null
    private var connectJob: Job? = null

    companion object {
        fun create(config: Config): SocketClient {
            return SocketClient(config)
        }
    }

    fun connect(listener: SocketListener) {
        connectJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                disconnect() // 确保旧连接关闭
                stopped = false
                openConnection(listener)
            } catch (e: Exception) {
                handleConnectError(e, listener)
            }
        }
    }

    private suspend fun openConnection(listener: SocketListener) {
        // The same connectTimeout, in milliseconds, bounds both the coroutine and the blocking
        // Socket.connect; a timeout or connect failure is thrown to the caller.
        withTimeout(config.connectTimeout.toLong()) {
            socket = Socket().apply {
                connect(InetSocketAddress(config.host, config.port), config.connectTimeout)
            }
            inputStream = socket?.getInputStream()
            outputStream = socket?.getOutputStream()
        }
        withContext(Dispatchers.Main) {
            listener.onConnected()
        }
        // The loops start only after onConnected has been delivered, so the first onMessage
        // follows onConnected.
        startHeartbeat(listener)
        startReceiveLoop(listener)
    }

    fun stop() {
        stopped = true
        connectJob?.cancel()
        disconnect()
    }

    fun disconnect() {
        // Jobs are cancelled before the socket is closed; closing the socket is what makes a read
        // blocked in the receive loop return with an exception.
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        receiveJob?.cancel()
        try {
            socket?.close()
            inputStream?.close()
            outputStream?.close()
        } catch (e: IOException) {
            Logger.errorWithThrowable(
                "com.tortetra.base.util.SocketClient",
                "关闭连接异常", e
            )
        }
        socket = null
        inputStream = null
        outputStream = null
    }

    private suspend fun handleConnectError(e: Exception, listener: SocketListener) {
        withContext(Dispatchers.Main) {
            listener.onError(e)
        }
        if (!stopped) {
            startAutoReconnect(listener)
        }
    }

    private fun startAutoReconnect(listener: SocketListener) {
        // Clearing the old socket and cancelling any earlier reconnectJob leaves a single retry
        // loop running.
        disconnect()
        reconnectJob = CoroutineScope(Dispatchers.IO).launch {
            var attempts = 0
            // With the defaults, each of the 3 attempts reports its number, waits 5000 ms, then
            // tries. A success ends the loop and starts fresh heartbeat and receive loops; after
            // the third failure onError is sent once.
            while (attempts < config.reconnectMaxAttempts) {
                attempts++
                withContext(Dispatchers.Main) {
                    listener.onReconnectAttempt(attempts)
                }
                delay(config.reconnectInterval)
                try {
                    openConnection(listener)
                    return@launch
                } catch (e: Exception) {
                    // 继续循环
                }
            }
            withContext(Dispatchers.Main) {
                listener.onError(IOException("自动重连失败，已达最大尝试次数"))
            }
        }
    }

    fun reconnect(listener: SocketListener) {
        connectJob = CoroutineScope(Dispatchers.IO).launch {
            disconnect()
            // The isActive check keeps a reconnect that was cancelled during disconnect from
            // calling connect.
            if (isActive) connect(listener)
        }
    }

    /**
     * Encodes with the configured charset and returns false only if writing or flushing throws;
     * the heartbeat relies on that false to detect a dead link.
     */
    fun sendText(data: String): Boolean {
        return try {
            outputStream?.write(data.toByteArray(config.charset))
            outputStream?.flush()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun sendBytes(data: ByteArray): Boolean {
        return try {
            outputStream?.write(data)
            outputStream?.flush()
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun startHeartbeat(listener: SocketListener) {
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                while (isActive && socket?.isConnected == true) {
                    // The first heartbeat goes out one interval after connecting (3000 ms by
                    // default).
                    delay(config.heartbeatInterval)
                    val ok = sendText("♥")
                    if (!ok) {
                        throw IOException("心跳发送失败")
                    }
                }
            } catch (e: Exception) {
                handleConnectError(e, listener) // 启动自动重连
            }
        }
    }

    private fun startReceiveLoop(listener: SocketListener) {
        receiveJob = CoroutineScope(Dispatchers.IO).launch {
            // Reads carry no framing: each onMessage gets whatever bytes one read returned, at
            // most 4096. copyOf gives the listener an array of exactly bytesRead bytes, so 10
            // bytes received give a 10-byte array.
            val buffer = ByteArray(4096)
            try {
                while (isActive && socket?.isConnected == true) {
                    val bytesRead = inputStream?.read(buffer) ?: -1
                    // read returns -1 at end of stream, when the peer has closed; a null stream is
                    // mapped to the same case.
                    if (bytesRead == -1) throw SocketException("连接被远端关闭")
                    if (bytesRead > 0) {
                        val data = buffer.copyOf(bytesRead)
                        val text = String(data, config.charset)
                        withContext(Dispatchers.Main) {
                            listener.onMessage(data, text)
                        }
                    }
                }
            } catch (e: Exception) {
                if (!stopped) {
                    handleConnectError(e, listener)
                }
            }
        }
    }

    /**
     * Every callback from this class is made on Dispatchers.Main.
     */
    interface SocketListener {
        fun onConnected()
        fun onMessage(data: ByteArray, text: String)
        fun onError(e: Exception)
        fun onDisconnected()
        fun onReconnectAttempt(attempt: Int)
    }

    /**
     * connectTimeout, reconnectInterval and heartbeatInterval are in milliseconds; charset is used
     * both to encode sent text and to decode received chunks.
     */
    data class Config(
        val host: String,
        val port: Int,
        val connectTimeout: Int = 5000,
        val reconnectMaxAttempts: Int = 3,
        val reconnectInterval: Long = 5000,
        val heartbeatInterval: Long = 3000,
        val charset: Charset = Charsets.UTF_8
    )
}
