package rs.lorvoro.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Paths
import org.robolectric.Shadows.shadowOf
import stubs.PortalStub

/** Starts the stand-in portal from stubs/ and points RssParser at it. */
fun startPortal(listingsDown: Boolean = false, port: Int = 0): HttpServer =
    PortalStub.start(port, Paths.get("stubs/posts.tsv"), listingsDown).also { pointAt(it.address.port) }

fun pointAt(port: Int) {
    System.setProperty("lorvoro.portal", "http://127.0.0.1:$port/")
}

/** A portal of fixed pages (path to body; absent paths answer 404) that records the paths asked for. */
class PagePortal(val pages: MutableMap<String, String> = mutableMapOf()) {
    val asked = mutableListOf<String>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.toString()
            synchronized(asked) { asked.add(path) }
            val body = pages[path]?.toByteArray()
            val xml = path.contains("feed")
            exchange.responseHeaders.set("Content-Type", if (xml) "application/rss+xml" else "text/html; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
        pointAt(address.port)
    }
}

/** One post of a listing page, as RssParser.scrapeHtml reads it. */
fun article(link: String, title: String, rest: String = "") =
    "<article><h2><a href=\"$link\">$title</a></h2>$rest</article>"

/** Runs the main looper until [done] holds, while the app's network and database work goes on. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The view and every view below it, in drawing order. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())
