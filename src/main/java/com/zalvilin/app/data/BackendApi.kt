package com.zalvilin.app.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient

val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
}

val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * Missing keys, JSON null, arrays and objects all read as an empty string.
 */
fun JsonElement?.str(): String =
    (this as? JsonPrimitive)?.contentOrNull ?: ""

fun JsonObject.str(key: String): String = this[key].str()

/**
 * Parsing goes through Double, so "4.0" and "4.9" both give 4. Unparsable text gives 0.
 */
fun JsonObject.int_(key: String): Int = this[key].str().toDoubleOrNull()?.toInt() ?: 0
