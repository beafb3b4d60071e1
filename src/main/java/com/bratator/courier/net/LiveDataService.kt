/*
 * Declares Retrofit calls whose return type is LiveData. Retrofit can only serve them through the
 * LiveDataCallAdapterFactory registered on the same Retrofit instance in NetManager.init; without
 * that factory, invoking any method here fails because no call adapter matches. Each LiveData
 * carries the BaseLiveResponse wrapper around the payload type shown.
 */
package com.bratator.courier.net

import androidx.lifecycle.LiveData
import com.bratator.courier.bean.BaseLiveResponse
import com.bratator.courier.bean.request.ChargeRequest
import com.bratator.courier.bean.request.ConsumeRecordRequest
import com.bratator.courier.bean.request.CreateChargeOrderRequest
import com.bratator.courier.bean.request.RechargeListRequest
import com.bratator.courier.bean.request.SmsRecordRequest
import com.bratator.courier.bean.request.UserUpdateRequest
import com.bratator.courier.bean.response.ChargeRecordResponse
import com.bratator.courier.bean.response.Config
import com.bratator.courier.bean.response.ConsumeRecordResponse
import com.bratator.courier.bean.response.CreateChargeOrderResponse
import com.bratator.courier.bean.response.MessageRecordResponse
import com.bratator.courier.bean.response.RechargeListResponse
import com.bratator.courier.bean.response.SmsRealTimeStatisticsResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The app's API as LiveData calls (NetManager.liveData); each answer goes through
 * LiveDataCallAdapterFactory, so every call returns LiveData<BaseLiveResponse<T>>.
 */
interface LiveDataService {

    @GET("setting/get")
    fun settingGet(): LiveData<BaseLiveResponse<Config>>

    /**
     * Posts a whole Config as the body, the same type settingGet returns, so a Config read there
     * can be edited and sent back as is.
     */
    @POST("setting/update")
    fun settingUpdate(@Body config: Config): LiveData<BaseLiveResponse<Boolean>>

    @GET("account/remains")
    fun accountRemains(): LiveData<BaseLiveResponse<Int>>

    @GET("sms/statistics")
    fun getSmsRealTimeStatistics(): LiveData<BaseLiveResponse<SmsRealTimeStatisticsResponse>>

    /**
     * Same endpoint as ApiService.getSmsRecordList, delivered to LiveData observers instead of an
     * Observable.
     */
    @POST("sms/record/list")
    fun getSmsRecord(@Body request: SmsRecordRequest): LiveData<BaseLiveResponse<MessageRecordResponse>>

    @POST("charge/list")
    fun rechargeList(@Body request: ChargeRequest): LiveData<BaseLiveResponse<ChargeRecordResponse>>

    @POST("account/trace")
    fun getAccountTrace(@Body request: ConsumeRecordRequest): LiveData<BaseLiveResponse<ConsumeRecordResponse>>

    @POST("bundle/list")
    fun bundleList(@Body request: RechargeListRequest): LiveData<BaseLiveResponse<RechargeListResponse>>

    @POST("charge/create")
    fun createChargeOrder(@Body request: CreateChargeOrderRequest): LiveData<BaseLiveResponse<CreateChargeOrderResponse>>

    /**
     * Answers with a Boolean payload, as settingUpdate does.
     */
    @POST("user/update")
    fun userUpdate(@Body request: UserUpdateRequest): LiveData<BaseLiveResponse<Boolean>>
}
