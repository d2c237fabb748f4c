/*
 * Fakes the web service for one test with a MockWebServer on loopback whose dispatcher is this
 * object. It answers the diagnostic, APK and log-upload paths under /ACME/api/device/ and records
 * each request with its body. Its vars can be changed mid-test, because each response reads them
 * at dispatch time.
 */
package com.calbenex.pvxupdater

import com.calbenex.pvxupdater.domain.model.DiagnosticInfo
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The mobile services API for one test: MockWebServer on loopback, client ACME. */
class TestServer(var pvxVersion: Int = 2, var clientExists: Boolean = true, var apkStatus: Int = 200) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    /**
     * Synchronized because the server dispatches on its own threads while the test reads the list.
     */
    val requests: MutableList<Pair<RecordedRequest, String>> = Collections.synchronizedList(mutableListOf())
    val base = server.url("/ACME/api/device/").toString()
    val apk = "PVX apk".toByteArray()
    val apk2 = "PVX_PLUS apk".toByteArray()

    fun diagnostic() = DiagnosticInfo(
        "ACME", clientExists, "1", "b", "pvx.apk", md5(apk), base + "apk/pvx", "", 27, "", "", "",
        pvxVersion.toString(), "pvx2.apk", md5(apk2), base + "apk/pvx2", pvxVersion.toString(), ""
    )

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.removePrefix("/ACME/api/device/")
        // A request body can be read only once, so it is stored beside the request.
        requests.add(request to request.body.readUtf8())
        return when {
            path.startsWith("diagnostic/") -> MockResponse().setBody(Gson().toJson(diagnostic()))
            // Checked before the exact APK paths, so a non-200 status applies to both APKs.
            path.startsWith("apk/") && apkStatus != 200 -> MockResponse().setResponseCode(apkStatus)
            path == "apk/pvx" -> MockResponse().setBody(Buffer().write(apk))
            path == "apk/pvx2" -> MockResponse().setBody(Buffer().write(apk2))
            path == "updater/log/add" -> MockResponse().setBody("""{"result": true}""")
            else -> MockResponse().setResponseCode(404)
        }
    }

    /**
     * Copies the list first, then returns the latest request whose path ends with pathEnd, or null
     * if none does.
     */
    fun request(pathEnd: String) = requests.toList().lastOrNull { it.first.path!!.endsWith(pathEnd) }
    fun stop() = server.shutdown()

    companion object {
        // Produces lower-case hex, unlike the upper-case form that DeviceManagerImpl builds.
        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
