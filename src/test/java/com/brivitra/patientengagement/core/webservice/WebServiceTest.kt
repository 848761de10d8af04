/*
 * Tests the asynchronous web-service client against an HttpServer on a loopback port that the
 * system picks. Each test builds a JSON-decoding service aimed at /item and starts it with run().
 * It then blocks in await, which keeps idling Robolectric's main looper so that work posted to the
 * main thread can run, until exactly one listener call arrives. The three tests cover three paths:
 * a GET decoded into Item, parameters sent as a JSON body and echoed back, and a 429 status turned
 * into a typed failure.
 */
package com.brivitra.patientengagement.core.webservice

import android.os.Looper
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WebServiceTest {

    class Item(val name: String? = null, val count: Int = 0)

    // GET answers a fixed item, POST echoes its JSON body, and ?busy=true answers 429.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/item") { exchange ->
            val request = exchange.requestBody.readBytes()
            val body = if (exchange.requestMethod == "POST") request else "{\"name\":\"cup\",\"count\":2}".toByteArray()
            // The query must equal "busy=true" exactly; any other parameter in the query gives
            // 200.
            exchange.sendResponseHeaders(if (exchange.requestURI.query == "busy=true") 429 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The port is read after start(), because binding to port 0 only fixes the real port once the
     * server exists.
     */
    private val base = "http://127.0.0.1:${server.address.port}/item"

    @After
    fun stop() = server.stop(0)

    /** Runs [start] and idles the main looper until the listener it was given is called. */
    private fun <R> await(start: ((R) -> Unit) -> Unit): R {
        val results = mutableListOf<R>()
        start { results.add(it) }
        // A 10-second cap keeps a listener that is never called from hanging the test; an empty
        // list then makes single() throw, and so does a second call.
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            // Idling after each sleep runs the callbacks that the client posted to the main
            // looper, which is where the listener lambda adds its result.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return results.single()
    }

    /**
     * No request processor is set here, so the added parameters are not turned into a body by a
     * request processor unless a test sets one.
     */
    private fun jsonService() = WebService<Item>(false).apply {
        setUrl(base)
        setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, Item::class.java))
    }

    @Test
    fun getDecodesJson() {
        val item = await<Item?> { done -> jsonService().onSuccess { done(it) }.run() }
        assertEquals("cup", item!!.name)
        assertEquals(2, item.count)
    }

    @Test
    fun postSendsParametersAsJson() {
        val item = await<Item?> { done ->
            jsonService().apply {
                // With the JSON request processor, "pen" and 3 become the POST body, which the
                // server returns unchanged, so the decoded Item has name "pen" and count 3.
                setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
                addParameter("name", "pen")
                addParameter("count", 3)
            }.setCompleteListener { done(it) }.run()
        }
        assertEquals("pen", item!!.name)
        assertEquals(3, item.count)
    }

    @Test
    fun httpErrorReachesFailureListener() {
        val error = await<WebServiceFailedException> { done ->
            jsonService().apply { addParameter("busy", true) }.onFailure { done(it) }.run()
        }
        // The 429 status from the busy query arrives at onFailure as TooManyRequestsError.
        assertEquals(WebServiceExceptionType.TooManyRequestsError, error.exceptionType)
    }
}
