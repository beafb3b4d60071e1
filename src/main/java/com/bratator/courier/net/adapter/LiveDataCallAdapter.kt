/*
 * Turns a Retrofit call into a LiveData that sends its request the first time an observer becomes
 * active, then posts one result. The factory builds this adapter with the response type, Retrofit
 * uses responseType() to convert the body, and adapt() wraps the call. HTTP errors and transport
 * failures both arrive as a BaseLiveResponse with status -1 rather than as exceptions, so
 * observers check status instead of catching.
 */
package com.bratator.courier.net.adapter

import androidx.lifecycle.LiveData
import com.bratator.courier.bean.BaseLiveResponse
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response

class LiveDataCallAdapter<R>(private val responseType: Type) :
    CallAdapter<BaseLiveResponse<R>, LiveData<BaseLiveResponse<R>>> {

    /**
     * Retrofit converts the response body to this type, which is the BaseLiveResponse type taken
     * from the LiveData's type argument.
     */
    override fun responseType(): Type {
        return responseType
    }

    override fun adapt(call: Call<BaseLiveResponse<R>>): LiveData<BaseLiveResponse<R>> {
        return object : LiveData<BaseLiveResponse<R>>() {

            /**
             * Makes the call be enqueued at most once per LiveData, because a Retrofit Call can
             * run only once; later onActive calls, such as when an observer returns, send nothing.
             */
            private val started = AtomicBoolean(false)

            override fun onActive() {
                super.onActive()
                if (started.compareAndSet(false, true)) {
                    call.enqueue(object : Callback<BaseLiveResponse<R>> {

                        override fun onResponse(
                            call: Call<BaseLiveResponse<R>>,
                            response: Response<BaseLiveResponse<R>>
                        ) {
                            if (response.isSuccessful) {
                                // postValue works from any thread, so it is correct whichever
                                // thread delivers the callback; a successful response with no body
                                // posts null.
                                postValue(response.body())
                            } else {
                                // For a non-2xx response, the HTTP code and message go into an
                                // error object, so a 404 posts status -1 with errorCode 404.
                                postValue(
                                    BaseLiveResponse<R>().apply {
                                        status = -1
                                        errorCode = response.code()
                                        errorMsg = response.message()
                                    }
                                )
                            }
                        }

                        // Network or conversion failure: there is no HTTP code, so only the
                        // throwable's message is set and errorCode keeps its default.
                        override fun onFailure(call: Call<BaseLiveResponse<R>>, throwable: Throwable) {
                            postValue(
                                BaseLiveResponse<R>().apply {
                                    status = -1
                                    errorMsg = throwable.message
                                }
                            )
                        }
                    })
                }
            }
        }
    }
}
