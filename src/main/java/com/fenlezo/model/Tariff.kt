/*
 * Holds the fixed list of subscription tariffs. Each tariff carries display strings for price,
 * device count and days, plus a prebuilt payment link. The companion builds every link once, when
 * ALL is first accessed, by appending the receiver, target text, sum and return address as query
 * parameters.
 */
package com.fenlezo.model

data class Tariff(
    val id: String,
    val name: String,
    val price: String,
    val devices: String,
    val days: String,
    val yoomoneyUrl: String
) {
    companion object {
        private const val RECEIVER = "YOOMONEY_RECEIVER_PLACEHOLDER"
        /**
         * Kept already percent-encoded because payUrl concatenates it without encoding.
         */
        private const val RETURN_URL = "fenlezo%3A%2F%2Fpayment"

        /**
         * Nothing is encoded here, so purpose must already be percent-encoded; a sum of 200 yields
         * "&sum=200".
         */
        private fun payUrl(sum: Int, purpose: String) =
            "https://yoomoney.ru/quickpay/confirm.xml" +
            "?receiver=$RECEIVER" +
            "&quickpay-form=button" +
            "&targets=$purpose" +
            "&sum=$sum" +
            "&successURL=$RETURN_URL"

        val ALL = listOf(
            Tariff("month", "1 Месяц", "200", "2", "32",
                payUrl(200, "%D0%9E%D0%BF%D0%BB%D0%B0%D1%82%D0%B0%20VPN%201%20%D0%BC%D0%B5%D1%81")),
            Tariff("quarter", "3 Месяца", "550", "6", "96",
                payUrl(550, "%D0%9E%D0%BF%D0%BB%D0%B0%D1%82%D0%B0%20VPN%203%20%D0%BC%D0%B5%D1%81")),
            Tariff("year", "Год", "2000", "15", "384",
                payUrl(2000, "%D0%9E%D0%BF%D0%BB%D0%B0%D1%82%D0%B0%20VPN%2012%20%D0%BC%D0%B5%D1%81"))
        )
    }
}
