package com.tellevel.app

import java.io.File
import java.net.ServerSocket

/**
 * The stand-in news site (stubs/StubSite.java), run once per test JVM in its own process on a free
 * port of 127.0.0.1; [origin] starts it and points Api at it through tellevel.origin.
 */
object Site {
    val origin: String by lazy {
        System.getProperty("tellevel.origin") ?: start().also { System.setProperty("tellevel.origin", it) }
    }

    private fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/StubSite.java", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val line = p.inputStream.bufferedReader().readLine()
        check(line != null && "running" in line) { "The stub site did not start: $line" }
        return "http://127.0.0.1:$port"
    }
}
