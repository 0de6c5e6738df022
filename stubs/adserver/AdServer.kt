// Stand-in for the ad server: answers each path with what it is given, else 404, and keeps each request.
package adserver

import okhttp3.mockwebserver.*
import java.util.concurrent.*

class AdServer : Dispatcher() {
    val answers = ConcurrentHashMap<String, (String) -> MockResponse>()
    val requests = LinkedBlockingQueue<Pair<String, String>>()
    val url = MockWebServer().also { it.dispatcher = this }.url("/").toString()

    fun answer(path: String, body: String) = answers.put(path) { MockResponse().setBody(body) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        requests += request.path!! to body
        return answers[request.requestUrl!!.encodedPath]?.invoke(body) ?: MockResponse().setResponseCode(404)
    }
}
