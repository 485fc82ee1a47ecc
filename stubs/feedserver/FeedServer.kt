// Stands in for the tools feed server: serves the feed (feed.json) and the tools' zip packages.
package feedserver

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

private val mapper = jacksonObjectMapper()

/**
 * Serves `/feed.json` from [dir]/feed.json, read at each request (so builds can be published while it runs),
 * and `/packages/<type>-<channel>-<build>.zip`, made from [dir]/launcher.sh (at the entry's `launcher` path and
 * at each of its `subEntries`' launchers, executable), a `build.txt` and the entry itself as `tool.json`.
 * An entry with `"brokenPackage": true` gets a package that is no zip.
 */
fun startFeedServer(port: Int, dir: File): HttpServer {
    fun entries(): List<MutableMap<String, Any?>> = mapper.readValue(File(dir, "feed.json"),
        mapper.typeFactory.constructCollectionType(List::class.java, Map::class.java))
    fun packageName(entry: Map<String, Any?>) = "${entry["applicationType"]}-${entry["channel"] ?: "release"}-${entry["build"]}.zip"
    fun pack(entry: Map<String, Any?>): ByteArray {
        if (entry["brokenPackage"] == true) return "no zip".toByteArray()
        val file = File.createTempFile("package", ".zip").apply { delete() }.toPath()
        // The zip file system keeps the launchers' executable bits, so a package unpacked by hand can start
        FileSystems.newFileSystem(file, mapOf("create" to "true", "enablePosixFileAttributes" to "true")).use { zip ->
            fun put(name: String, bytes: ByteArray) = zip.getPath(name).also { it.parent?.let(Files::createDirectories); Files.write(it, bytes) }
            val subEntries = (entry["subEntries"] as? List<*>).orEmpty().map { (it as Map<*, *>)["launcher"] as String }
            (listOf(entry["launcher"] as? String ?: "bin/launcher.sh") + subEntries).forEach { launcher ->
                Files.setPosixFilePermissions(put(launcher, File(dir, "launcher.sh").readBytes()), PosixFilePermissions.fromString("rwxr-xr-x"))
            }
            put("tool.json", mapper.writeValueAsBytes(entry - "packageUrl" - "downloadSize"))
            put("build.txt", "${entry["name"]} ${entry["version"]} ${entry["build"]}\n".toByteArray())
        }
        return Files.readAllBytes(file).also { Files.delete(file) }
    }
    fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/feed.json") { exchange ->
            val feed = entries().onEach { entry ->
                entry.putIfAbsent("packageUrl", "packages/" + packageName(entry))
                entry["downloadSize"] = pack(entry).size
            }
            exchange.reply(200, mapper.writeValueAsBytes(feed), "application/json")
        }
        createContext("/packages/") { exchange ->
            val entry = entries().firstOrNull { "/packages/" + packageName(it) == exchange.requestURI.path }
            if (entry == null) exchange.reply(404, "not found".toByteArray(), "text/plain")
            else exchange.reply(200, pack(entry), "application/zip")
        }
        start()
    }
}

/** Arguments: the port, and the feed folder (default `stubs/feed`). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("Usage: FeedServerKt <port> [feed folder]")
    startFeedServer(port, File(args.getOrNull(1) ?: "stubs/feed"))
    println("Feed: http://127.0.0.1:$port/feed.json")
}
