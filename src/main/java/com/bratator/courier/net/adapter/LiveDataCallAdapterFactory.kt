/*
 * Retrofit asks this factory about each service method; it claims only methods returning
 * LiveData<BaseLiveResponse<...>> and gives them a LiveDataCallAdapter.
 */
package com.bratator.courier.net.adapter

import androidx.lifecycle.LiveData
import com.bratator.courier.bean.BaseLiveResponse
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Retrofit

class LiveDataCallAdapterFactory : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        // Returning null lets Retrofit try its other factories.
        if (getRawType(returnType) != LiveData::class.java) return null
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        val rawType = getRawType(observableType)
        // A LiveData of any other type is rejected with an exception rather than skipped.
        if (rawType != BaseLiveResponse::class.java) {
            throw IllegalArgumentException("type must be a resource")
        }
        // Nothing is only the type argument; the body type actually used is observableType.
        return LiveDataCallAdapter<Nothing>(observableType)
    }
}
