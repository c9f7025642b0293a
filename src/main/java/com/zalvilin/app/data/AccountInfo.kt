/*
 * Holds an account's status, expiry date and connection limit, all as strings.
 */
package com.zalvilin.app.data

data class AccountInfo(val status: String, val expDate: String, val maxConnections: String)
