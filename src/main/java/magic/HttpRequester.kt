/*
 * Holds one shared OkHttpClient behind a lazily created singleton and sends JSON POST requests
 * with it. execute blocks the calling thread until the response headers arrive or the 15-second
 * timeouts expire; ApiClient calls it from its thread pool. It returns the Response for any HTTP
 * status, leaving the caller to read the body, and returns null when the call throws.
 */
package magic

import android.os.Handler
import android.os.Looper
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * HTTP请求工具类单例
 */
class HttpRequester private constructor() {

    private val tag: String = "MoAgent"
    private var failureCount: Int = 0
    private var maxFailures: Int = 0

    private enum class HttpMethod {
        GET, POST
    }

    companion object {
        @Volatile
        private var instance: HttpRequester? = null

        private lateinit var httpClient: OkHttpClient
        private lateinit var handler: Handler
        private val jsonMediaType: MediaType? = MediaType.parse("application/json; charset=utf-8")
        /**
         * Double-checked locking on the volatile field builds the instance, and so the client,
         * once.
         */
        fun getInstance(): HttpRequester {
            if (instance == null) {
                synchronized(HttpRequester::class.java) {
                    if (instance == null) {
                        instance = HttpRequester()
                    }
                }
            }
            return instance!!
        }
    }

    init {
        httpClient = OkHttpClient().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        handler = Handler(Looper.getMainLooper())
    }

    /**
     * POST请求
     *
     * @param url         请求URL
     * @param json        请求体JSON
     * @param headers     请求头
     * @return Response
     */
    fun execute(
        url: String,
        json: String,
        headers: Headers,
    ): Response? {
        val request = buildRequest(url, HttpMethod.POST, json, headers)
        try {
            // Only I/O and similar failures throw; a non-2xx status comes back as a normal
            // Response.
            val response = httpClient.newCall(request).execute()
            return response
        } catch (e: Exception) {
            if (failureCount < maxFailures) {
                failureCount++
            }
            return null
        }
    }

    private fun buildRequest(
        url: String,
        method: HttpMethod,
        json: String,
        headers: Headers
    ): Request {
        val builder: Request.Builder = Request.Builder()
            .url(url)
            .headers(headers)

        if (method == HttpMethod.POST) {
            // The string is encoded as UTF-8, following the charset in the media type.
            val body: RequestBody = RequestBody.create(jsonMediaType, json)
            builder.post(body)
        }

        return builder.build()
    }
}
