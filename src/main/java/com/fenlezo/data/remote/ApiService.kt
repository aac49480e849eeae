package com.fenlezo.data.remote

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Every call is a GET with query parameters. String responses arrive as plain text, not JSON.
 */
interface ApiService {

    // Регистрация имени пользователя с тарифом
    @GET("save_username.php")
    suspend fun registerUsername(
        @Query("username") username: String,
        @Query("tariff") tariff: String
    ): Response<String>

    // Тестовый ключ на основе fingerprint
    @GET("create_trial_key.php")
    suspend fun getTrialKey(
        @Query("fingerprint") fingerprint: String
    ): Response<TrialKeyResponse>

    // Проверка статуса оплаты (СБП)
    @GET("sbp.php")
    suspend fun checkPayment(
        @Query("username") username: String,
        @Query("tariff") tariff: String
    ): Response<PaymentStatusResponse>

    // Получение сырой строки ключа по коду
    @GET("r.php")
    suspend fun getRawKey(
        @Query("code") code: String,
        @Query("raw") raw: String = "1"
    ): Response<String>
}
