package com.belletia.sonora

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in servers of stubs/ (`java stubs/<Name>.java --port 0 ...`) for the start
 * commands and the tests. Each stand-in prints its base URL as its first line once it listens.
 */
object StandIns {
    class StandIn(val url: String, private val process: Process) : AutoCloseable {
        override fun close() {
            // Waits up to 5 s for the process to end.
            process.destroy()
            process.waitFor(5, TimeUnit.SECONDS)
        }
    }

    fun start(name: String, vararg args: String): StandIn {
        // Walks up from the working directory to the first one holding stubs/.
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs").isDirectory }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Port 0 lets the system choose a free port, which the server reports in its first line.
        val process = ProcessBuilder(listOf(java, File(root, "stubs/$name.java").path, "--port", "0") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // Blocks until the server listens; a null line means it exited first.
        val url = process.inputStream.bufferedReader().readLine()
            ?: error("$name ended before it listened")
        // The lazily started servers are never closed, so they end with the JVM.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        return StandIn(url.trim(), process)
    }

    /** A short mono 16-bit PCM WAV of a sine tone, so runs and tests commit no audio. */
    fun writeWav(file: File, seconds: Int = 3, hz: Int = 440) {
        val rate = 8000
        val samples = rate * seconds
        file.parentFile?.mkdirs()
        DataOutputStream(FileOutputStream(file).buffered()).use { out ->
            fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            // The RIFF size counts 36 header bytes plus 2 bytes a sample: 3 s at 8000 Hz is 48000
            // data bytes, RIFF size 48036.
            out.writeBytes("RIFF"); le32(36 + samples * 2); out.writeBytes("WAVEfmt ")
            // fmt chunk: 16 bytes, PCM, one channel, 8000 Hz, 16000 bytes a second, 2-byte frames,
            // 16 bits.
            le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(samples * 2)
            // Peak 8000 of the 16-bit range of 32767.
            for (i in 0 until samples) le16((Math.sin(2 * Math.PI * hz * i / rate) * 8000).toInt())
        }
    }
}
