/*
 * Builds one shared Retrofit ApiService on first use, with the backend URL taken from a system
 * property or a fixed fallback.
 */
package com.fenlezo.data.remote

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object NetworkModule {

    private val BASE_URL = System.getProperty("fenlezo.backend_url", "https://vpn-service.example/")

    val api: ApiService by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // BASIC logs request lines and response codes, not bodies.
                    level = HttpLoggingInterceptor.Level.BASIC
                }
            )
            .build()

        // Scalars is registered before Gson so that String responses stay raw text instead of
        // going to Gson.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
