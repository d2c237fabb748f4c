/*
 * Declares the Retrofit endpoints MobileWebService calls: a diagnostic lookup by device id sent
 * without an Authorization header, an APK download, and a JSON POST of event log batches.
 */
package com.calbenex.pvxupdater.infrastructure.webservice

import com.calbenex.pvxupdater.domain.model.DiagnosticInfo
import com.calbenex.pvxupdater.domain.model.EventLog
import io.reactivex.Flowable
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface RestService {
    companion object {
        private const val AUTHORIZATION = "Authorization"
    }

    @GET("diagnostic/{deviceId}")
    fun infoForDevice(@Path("deviceId") deviceId: String): Observable<DiagnosticInfo>

    @GET
    fun getApk(@Header(AUTHORIZATION) authorization: String, @Url url: String): Observable<ResponseBody>

    @Headers("Content-Type: application/json")
    @POST("updater/log/add")
    fun addEventLog(@Header(AUTHORIZATION) authorization: String, @Body logs: List<EventLog>): Flowable<Response<RetrofitResponse<Boolean>>>
}
