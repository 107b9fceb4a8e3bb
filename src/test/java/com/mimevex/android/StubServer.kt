package com.mimevex.android

import java.io.File

/** Starts one of the stand-in servers in stubs/ (see stubs/serve.py) on a free loopback port. */
class StubServer(name: String, vararg args: String) : AutoCloseable {
    private val process: Process = ProcessBuilder(listOf("python3", "stubs/serve.py", name) + args)
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.removePrefix("listening ")?.trim()?.toIntOrNull()
        ?: error("stub server $name did not start")
    val baseUrl = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
