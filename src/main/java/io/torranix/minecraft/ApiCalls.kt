/*
 * Adapts a Retrofit call's asynchronous enqueue to two lambdas: success receives a non-null body,
 * and failure receives an HTTP status code, or 0 when there is none.
 */
package io.torranix.minecraft

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

fun <T> Call<T>.response(success: (T) -> Unit, failure: (code: Int) -> Unit) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            // A missing body, as on non-2xx statuses, goes to failure with the response's status
            // code.
            body?.let { success(it) } ?: run {
                failure(response.code())
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            if (t is HttpException) {
                failure(t.code())
            } else {
                t.printStackTrace()
                failure(0)
            }
        }
    })
}
