/*
 * Asks the backend to end the session and ignores any exception it throws.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi

suspend fun logout(api: BackendApi, token: String) { try { api.logout(token) } catch (_: Exception) { } }
