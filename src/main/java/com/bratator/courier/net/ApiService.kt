/*
 * Declares the app's HTTP calls for Retrofit, each returning an RxJava Observable that emits the
 * decoded response body. Paths carry no leading slash, so they resolve under the base URL's path.
 * POST calls send their request object as the body, converted by Gson, and GET calls take no
 * parameters. Some calls have a dedicated response type; the others wrap their payload in
 * BaseLiveResponse.
 */
package com.bratator.courier.net

import com.bratator.courier.bean.BaseLiveResponse
import com.bratator.courier.bean.request.DefaultTemplateRequest
import com.bratator.courier.bean.request.EditTemplateRequest
import com.bratator.courier.bean.request.ForgetPwdRequest
import com.bratator.courier.bean.request.LoginRequest
import com.bratator.courier.bean.request.RegisterRequest
import com.bratator.courier.bean.request.ResendSmsRequest
import com.bratator.courier.bean.request.SmsCaptchaRequest
import com.bratator.courier.bean.request.SmsRecordRequest
import com.bratator.courier.bean.request.SmsSendRequest
import com.bratator.courier.bean.request.SmsTemplateRequest
import com.bratator.courier.bean.response.DefaultTemplateResponse
import com.bratator.courier.bean.response.EditTemplateResponse
import com.bratator.courier.bean.response.ForgetPwdResponse
import com.bratator.courier.bean.response.LoginResponse
import com.bratator.courier.bean.response.MessageRecordResponse
import com.bratator.courier.bean.response.RegisterResponse
import com.bratator.courier.bean.response.SmsCaptchaResponse
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.bean.response.SmsTemplateResponse
import com.bratator.courier.bean.response.TemplateSignResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The app's API as RxJava calls (NetManager.get()).
 */
interface ApiService {

    /**
     * Resolved against the base URL: a base ending in "app/" turns this into "app/user/login".
     */
    @POST("user/login")
    fun login(@Body request: LoginRequest): Observable<LoginResponse>

    @POST("user/register")
    fun register(@Body request: RegisterRequest): Observable<RegisterResponse>

    @POST("user/smsCaptcha")
    fun sendSmsCaptcha(@Body request: SmsCaptchaRequest): Observable<SmsCaptchaResponse>

    @POST("user/forgetPwd")
    fun forgetPwd(@Body request: ForgetPwdRequest): Observable<ForgetPwdResponse>

    @GET("template/list")
    fun getTemplateList(): Observable<SmsTemplateResponse>

    @POST("template/setDefault")
    fun setDefaultTemplate(@Body request: DefaultTemplateRequest): Observable<DefaultTemplateResponse>

    @POST("template/edit")
    fun editTemplate(@Body request: EditTemplateRequest): Observable<EditTemplateResponse>

    @GET("template/default")
    fun getDefaultTemplate(): Observable<BaseLiveResponse<SmsTempItem>>

    /**
     * The requested ids travel in the POST body, and the answer is a list of SmsTempItem wrapped
     * in BaseLiveResponse.
     */
    @POST("template/byIds")
    fun getTemplateById(@Body request: SmsTemplateRequest): Observable<BaseLiveResponse<List<SmsTempItem>>>

    @GET("template/signList")
    fun getTemplateSignList(): Observable<TemplateSignResponse>

    /**
     * This call and resendSmsList both answer with a BaseLiveResponse whose payload is a String.
     */
    @POST("sms/send")
    fun sendSms(@Body request: SmsSendRequest): Observable<BaseLiveResponse<String>>

    @POST("sms/resend")
    fun resendSmsList(@Body request: ResendSmsRequest): Observable<BaseLiveResponse<String>>

    /**
     * Same endpoint as LiveDataService.getSmsRecord; this form fits RxJava chains, the other
     * LiveData observers.
     */
    @POST("sms/record/list")
    fun getSmsRecordList(@Body request: SmsRecordRequest): Observable<BaseLiveResponse<MessageRecordResponse>>
}
