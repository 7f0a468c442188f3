package com.solvivio.app

import java.net.Socket
import java.net.URI

/** Starts and stops the stub backend (stubs/server.py) on the port that BuildConfig.API_BASE_URL names. */
object Backend {
    private val port = URI(BuildConfig.API_BASE_URL).port
    private var process: Process? = null

    fun start() {
        if (up()) return
        val p = ProcessBuilder("python3", "stubs/server.py", "$port").inheritIO().start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { kill(p) })
        repeat(100) { if (up()) return; Thread.sleep(100) }
        error("the stub backend did not start on port $port")
    }

    /** Stops the stub this object started, so that the backend is unreachable. */
    fun stop() {
        process?.let(::kill)
        process = null
    }

    // python3 may be a wrapper script (pyenv): the server is then its child.
    private fun kill(p: Process) {
        p.descendants().forEach { it.destroy() }
        p.destroy()
        p.waitFor()
        while (up()) Thread.sleep(50)
    }

    private fun up() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
