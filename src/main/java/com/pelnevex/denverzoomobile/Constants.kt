/*
 * Shared constant values. The nested Preferences companion holds the key strings for stored
 * preference entries. The outer companion holds fixed web addresses for account, chat, ticket and
 * giving pages, plus the two API base URLs. The base URLs are computed properties, so each read
 * checks a system property and falls back to a built-in default.
 */
package com.pelnevex.denverzoomobile

class Constants {
    /**
     * Keys only; where the values are stored is decided by the callers.
     */
    class Preferences {
        companion object {
            const val LANGUAGE = "Language"

            const val MOBILE_USER = "MobileUser"
            const val MOBILE_USER_ID = "id"
            const val CONTACT_KEY = "ContactKey"
            const val USERNAME = "Username"
            const val PASSWORD = "Password"
            const val ATMS_CONTACT = "ATMSContact"
        }
    }

    companion object {
        /**
         * Fixed addresses; unlike the API bases below, they cannot be overridden at run time.
         */
        const val FORGOT_PASSWORD_URL = "https://tickets.animalpark.example/ForgotPassword.aspx?action=pass"
        const val CREATE_ACCOUNT_URL = "https://tickets.animalpark.example/Register.aspx"
        const val CHAT_URL = "https://mobileapp.animalpark.example/snap-engage.html"
        const val GET_TICKETS_URL = "https://tickets.animalpark.example/default.aspx?tagid=45"
        const val DONATE_URL = "https://animalpark.example/support/donate/"
        const val ADOPT_URL = "https://tickets.animalpark.example/default.aspx?tagid=23"
        // Read at each use, so a run or test can point them at another server by system property.
        val BASE_API_URL: String get() = System.getProperty("denverzoo.api.url", "https://mobileapp.animalpark.example")
        val WALLET_BASE_API_URL: String get() = System.getProperty("denverzoo.wallet.url", "https://wallet.ticketservice.example")
    }



}
