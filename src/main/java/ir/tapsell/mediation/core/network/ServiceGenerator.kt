/*
 * Builds Retrofit services with Moshi conversion, all over one shared OkHttp client. The base URL
 * must end with "/", or Retrofit throws.
 */
package ir.tapsell.mediation.core.network

import ir.tapsell.mediation.core.moshi.TapsellMoshi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ServiceGenerator {
    private val client = OkHttpClient()

    fun <T> createService(baseUrl: String, type: Class<T>, moshi: TapsellMoshi): T =
        Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi.moshi))
            .build().create(type)
}
