/*
 * Turns a caller's parameter map into a JSON POST that also carries device fields. It sends the
 * request through HttpRequester on a pooled thread and reports the parsed outcome to an
 * ApiCallback. init must run first: until then post fails at once on the calling thread with -4,
 * while every other outcome reaches the callback on a pool thread. One random key is made on first
 * use and kept for the process. It is sent RSA-encrypted, using the public key loaded from
 * pub_key.pem, in the Authorization header. When encrypt is set, the same key AES-encrypts the
 * body and decrypts the reply. Replies are read as a BaseResponse envelope whose errorNo decides
 * success or failure.
 */
package magic

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import okhttp3.Headers
import okhttp3.Response
import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.security.PublicKey
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * API请求客户端
 * 负责构建请求参数和处理响应，不直接发送HTTP请求
 */
object ApiClient {
    
    /**
     * Created on first access, which is the first post that passes the init check. The fixed pool
     * has twice as many threads as available processors, e.g. 16 on an 8-core device, and further
     * requests wait in its queue.
     */
    private val executor: ExecutorService by lazy {
        val coreCount = Runtime.getRuntime().availableProcessors()
        Executors.newFixedThreadPool(coreCount * 2)
    }

    /**
     * Written last in setDeviceIds, so a thread that reads true through this volatile field also
     * sees the new androidId and imei.
     */
    @Volatile
    private var initialized = false

    /**
     * 初始化客户端
     */
    fun init(context: Context) {
        // May be called again: the ids are replaced and later requests use the new values, while
        // post checks only the flag.
        val androidId = DeviceUtils.getAndroidId(context)
        val imei = DeviceUtils.getIMEI(context)
        setDeviceIds(androidId, imei)
    }

    private fun setDeviceIds(androidId: String, imei: String) {
        this.androidId = androidId
        this.imei = imei
        this.initialized = true
    }
    
    /**
     * 是否已初始化
     */
    fun isInitialized(): Boolean = initialized

    private var publicKey: PublicKey? = null

    /**
     * Synchronized so concurrent first callers load the key only once. If loading throws, nothing
     * is stored and the next call tries again.
     */
    @Synchronized
    private fun getPublicKey(): PublicKey = publicKey ?: RSAManager.loadPublicKey(
        AppHolder.getApplication(),
        "pub_key.pem"
    ).also { publicKey = it }

    /**
     * 获取设备唯一标识
     */
    private var androidId = ""

    /**
     * 获取IMEI
     */
    private var imei = ""

    /**
     * Base64 (NO_WRAP) of the UTF-8 bytes of Build.BOARD, computed on first read and cached. An
     * empty BOARD encodes to an empty string, so the empty check recomputes it on every read.
     */
    private var board: String = ""
        get() {
            if (TextUtils.isEmpty(field))
                field = String(
                    Base64.encode(
                        (Build.BOARD ?: "").toByteArray(),
                        Base64.NO_WRAP
                    )
                )
            return field
        }
    /**
     * Same scheme as board, applied to Build.BRAND.
     */
    private var brand: String = ""
        get() {
            if (TextUtils.isEmpty(field))
                field = String(
                    Base64.encode(
                        (Build.BRAND ?: "").toByteArray(),
                        Base64.NO_WRAP
                    )
                )
            return field
        }
    /**
     * Same scheme as board for Build.MODEL, which is read without a null fallback.
     */
    private var model: String = ""
        get() {
            if (TextUtils.isEmpty(field))
                field = String(
                    Base64.encode(
                        (android.os.Build.MODEL).toByteArray(),
                        Base64.NO_WRAP
                    )
                )
            return field
        }

    /**
     * 36 symbols, uppercase letters then digits, from which randomKey draws each key character.
     */
    private val alphabet = arrayOf(
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    )

    /**
     * Synchronized so two threads reading it first cannot each create a different key. randomKey
     * never returns an empty string, so after the first read the key stays fixed for the process
     * and always matches the key inside the Authorization header.
     */
    private var aesKey: String = ""
        @Synchronized
        get() {
            if (TextUtils.isEmpty(field)) {
                field = randomKey()
            }
            return field
        }
    private var authorization = ""

    @Volatile
    private var authReady = false

    /**
     * Double-checked: authReady is volatile, and the lock plus the second check make the RSA
     * encryption of aesKey run once even with parallel posts. If encryption throws, authReady
     * stays false, the exception reaches post's catch as -1, and the next request tries again.
     */
    private fun getAuthorization(): String {
        if (TextUtils.isEmpty(authorization) && !authReady) {
            synchronized(this) {
                if (!authReady) {
                    authorization = RSAManager.encrypt(aesKey, getPublicKey())
                    authReady = true
                }
            }
        }
        return authorization
    }

    /**
     * Builds a new map on each call, so merges made for one request never reach another. time is
     * epoch milliseconds at build time and abi_arch is the number 64 or 32.
     */
    private fun buildBaseParams() = hashMapOf<Any, Any?>(
        "android_id" to androidId,
        "imei" to imei,
        "maker" to board,
        "model" to model,
        "brand" to brand,
        "plat" to "android",
        "sdk" to Build.VERSION.SDK_INT.toString(),
        "cpu" to DeviceUtils.getCpu(),
        "os_ver" to (Build.VERSION.RELEASE ?: ""),
        "net_type" to DeviceInfo.getNetworkType(AppHolder.getApplication()),
        "has_root" to DeviceUtils.hasRoot(),
        "time" to System.currentTimeMillis(),
        "cur_version_code" to "1.0.1.0315",
        "cpuinfo" to DeviceInfo.getCpuAbi(),
        "abi_arch" to if (Arch.is64Bit()) 64 else 32
    )

    /**
     * detail adds four screen and memory fields on top of the base set; post always passes true.
     */
    private fun buildParams(detail: Boolean): HashMap<Any, Any?> {
        val params = buildBaseParams()
        val context = AppHolder.getApplication()
        if (detail) {
            params.putAll(
                hashMapOf(
                    "screen_light" to DeviceInfo.getScreenBrightness(context),
                    "memory_in_kb" to DeviceInfo.getTotalMemory(context),
                    "screen_dpi" to DeviceInfo.getDensityDpi(context),
                    "screen_size" to DeviceInfo.getScreenResolution(context)
                )
            )
        }
        return params
    }

    /**
     * Caller parameters are put after the device fields, so a caller key with the same name wins:
     * passing "time" to 0 sends 0 instead of the current time.
     */
    private fun buildBody(requestParams: Map<Any, Any?>, detail: Boolean): String {
        return buildParams(detail).apply {
            putAll(requestParams)
        }.let { GsonUtils.toJson(it) }
    }
    
    /**
     * POST请求
     */
    fun <I> post(
        url: String,
        param: Map<Any, Any?>,
        headers: HashMap<String, Any?>?,
        encrypt: Boolean,
        callback: ApiCallback<I>
    ) {
        // Reported synchronously on the caller's thread, before the pool is touched.
        if (!initialized) {
            callback.onFailure(-4, "HttpClient未初始化")
            return
        }

        executor.execute {
            val response: Response?
            try {
                // A caller-supplied map is used as is, so the Authorization entry is written into
                // it and replaces any value already under that key.
                val requestHeaders = headers ?: HashMap()
                addAuthorization(requestHeaders = requestHeaders)

                val jsonBody = buildBody(param, true)

                // RequestBodyCallback instances get the plain JSON body, before any encryption.
                if (callback is RequestBodyCallback) {
                    callback.onResult(jsonBody)
                }

                // handleResponse decrypts with the same aesKey only when encrypt is set, so one flag
                // governs both directions.
                val requestBody = if (encrypt) AesCipher.encrypt(aesKey, jsonBody) else jsonBody
                // Entries with null values are dropped here.
                val httpHeaders = buildHeaders(requestHeaders)
                // Null comes back when the call itself throws; an HTTP error status still gives a
                // Response, handled below.
                response =
                    HttpRequester.getInstance().execute(url, requestBody, httpHeaders)
            } catch (e: Exception) {
                // Loading the public key, building or encrypting the body failed: reported as -1.
                notifyFailure(-1, ResultMessages.getMessage(-1), callback)
                return@execute
            }
            // Only a 2xx status with a body is parsed. Otherwise the HTTP status code and message
            // are reported, or -1 with the table text when there was no response at all.
            if (response != null && response.isSuccessful && response.body() != null) {
                // If reading the body throws, the empty string makes handleResponse report -1.
                val data = runCatching { response.body()!!.string() }
                    .getOrDefault("")
                handleResponse(url, data, callback, encrypt)
            } else {
                notifyFailure(
                    response?.code() ?: -1,
                    response?.message() ?: ResultMessages.getMessage(-1),
                    callback
                )
            }
        }
    }

    private fun notifyFailure(errorNo: Int, errorMsg: String, callback: ApiCallback<*>) {
        callback.onFailure(errorNo, errorMsg)
    }

    /**
     * Outcomes: empty data gives -1; a decrypt or JSON failure, or a null parse, gives -3; errorNo
     * 0 delivers data. Any other errorNo is reported with a message, and a missing errorNo is
     * reported as 999.
     */
    private fun <I> handleResponse(
        url: String,
        data: String,
        callback: ApiCallback<I>,
        encrypt: Boolean
    ) {
        var errorMsg: String
        var errorNo: Int

        if (!TextUtils.isEmpty(data)) {
            var decrypted: String? = null
            // Any exception from decryption or parsing ends as null through recoverCatching.
            val response = runCatching {
                decrypted = if (encrypt) AesCipher.decrypt(aesKey, data) else data
                GsonUtils.fromJson<BaseResponse>(
                    decrypted,
                    BaseResponse::class.java
                )
            }.recoverCatching {
                null
            }.getOrNull()
            if (response != null) {
                // A null errorNo is not 0 and takes the error path.
                if (response.errorNo == 0) {
                    // If building the typed result throws, onSuccess still runs, with null, and
                    // onFailure is not called. A StringCallback gets the whole decrypted text,
                    // envelope included, not just data.
                    @Suppress("UNCHECKED_CAST")
                    callback.onSuccess(
                        runCatching {
                            // 特殊情况：直接获取响应体
                            if (callback is StringCallback) {
                                decrypted
                            } else {
                                GsonUtils.fromJson<Any>(
                                    response.data,
                                    callback.resolveCallbackType()
                                )
                            }
                        }.getOrNull() as I?
                    )
                    return
                } else {
                    // For errorNo 5 with server text "x", a StringCallback gets "x", and so do
                    // others, because 5 is not in the table. For errorNo -1 a StringCallback still
                    // gets the server text, while others get the table text for -1.
                    errorNo = response.errorNo ?: 999

                    // 特殊情况：使用默认错误信息
                    errorMsg = if (callback is StringCallback) {
                        response.errorMsg ?: ResultMessages.getMessage(errorNo)
                    } else ResultMessages.getMessage(errorNo, response.errorMsg)
                }
            } else {
                // Reported as -3 but with the -1 table text, which the table also holds for -3.
                errorMsg = ResultMessages.getMessage(-1)
                errorNo = -3
            }
        } else {
            errorMsg = ResultMessages.getMessage(-1)
            errorNo = -1
        }

        notifyFailure(errorNo, errorMsg, callback)
    }

    // 统一的类型解析函数
    private fun <T> ApiCallback<T>.resolveCallbackType(): Type {
        // TypedCallback wins over reflection, so a callback whose concrete class does not name its
        // type argument in its own interface list can state the type itself.
        return when (this) {
            is TypedCallback<*> -> this.responseType  // 处理实现TypedCallback接口的场景
            else -> {
                // Reads the first interface the class implements directly, e.g. Foo from an object
                // implementing ApiCallback<Foo>.
                val genericTypes = this.javaClass.genericInterfaces
                // A class that implements no interface directly, such as a subclass of one that
                // does, makes this index throw; the runCatching around the call then gives
                // onSuccess null.
                val actualType = genericTypes[0]
                resolveType(actualType)
            }
        }
    }

    // 递归解析泛型类型
    private fun resolveType(type: Type): Type {
        // An unbounded type variable has Object as its first bound, so T resolves to Object.
        return when (type) {
            is ParameterizedType -> resolveParameterizedType(type)
            is TypeVariable<*> -> resolveType(type.bounds[0]) // 处理类型变量（如T）
            else -> type
        }
    }

    // 解析参数化类型（如List<String>）
    private fun resolveParameterizedType(type: ParameterizedType): Type {
        // A generic array argument such as Array<List<Foo>> yields its element type List<Foo>, and
        // data is parsed as that element type.
        if (type.actualTypeArguments.isEmpty()) return type

        // Only the first type argument counts. ApiCallback<List<Foo>> gives List<Foo>, so
        // elements are parsed as Foo.
        return when (val rawType = type.actualTypeArguments[0]) {
            is ParameterizedType -> rawType
            is GenericArrayType -> rawType.genericComponentType // 处理泛型数组
            is TypeVariable<*> -> resolveType(rawType.bounds[0]) // 处理类型变量
            else -> rawType
        }
    }

    /**
     * Values become text through toString. OkHttp throws on names or values holding characters it
     * does not allow, and post's catch reports that as -1.
     */
    private fun buildHeaders(headers: HashMap<String, Any?>): Headers {
        val builder = Headers.Builder()
        headers.forEach { (key, value) ->
            if (value == null) {
                return@forEach
            }
            builder.add(key, value.toString())
        }

        return builder.build()
    }

    /**
     * post always passes a non-null map, so the header is always added there.
     */
    private fun addAuthorization(
        requestHeaders: HashMap<String, Any?>?
    ) {
        requestHeaders?.put("Authorization", getAuthorization())
    }

    /**
     * 生成随机key
     */
    private fun randomKey(): String {
        // Sixteen draws (0..15) from the 36-symbol alphabet with SecureRandom.nextInt(36), each
        // uniform, giving 36^16 possible keys, about 82.7 bits.
        StringBuffer().let { sb ->
            SecureRandom().let { random ->
                for (i in 0..15) {
                    sb.append(alphabet[random.nextInt(alphabet.size)])
                }
                return sb.toString()
            }
        }
    }
}
