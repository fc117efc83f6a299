package com.privibex

import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the stub chat server (stubs/im-server) once for the test run, on a free port, and stops
 * it when the JVM exits; admin() calls its operator API.
 */
object StubServer {
    val url: String by lazy {
        val process = ProcessBuilder("node", "stubs/im-server/server.js", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val port = reader.readLine().substringAfter("listening ").trim()
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }

    fun admin(path: String, body: String = "{}"): String {
        val connection = URL("$url/admin/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    fun state(accid: String): String = URL("$url/admin/state?accid=$accid").readText()
}
