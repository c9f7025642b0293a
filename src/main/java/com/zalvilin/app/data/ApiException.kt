/*
 * An exception carrying a user-facing message and an HTTP status, which defaults to 0.
 */
package com.zalvilin.app.data

class ApiException(message: String, val status: Int = 0) : Exception(message)
