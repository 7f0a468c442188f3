package com.solvivio.app.data

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Maps a failure to the message shown to the user; [what] names the thing
 * that could not be loaded.
 */
fun Throwable.userMessage(what: String = "the board"): String =
    when (this) {
        is UnknownHostException ->
            "No connection. Check your network and try again."
        is SocketTimeoutException, is HttpRequestTimeoutException ->
            "solvivio took too long to answer. Try again."
        is ResponseException ->
            "solvivio returned an error (${response.status.value}). Try again."
        is IOException ->
            "Couldn't reach solvivio. Try again."
        else -> "Couldn't load $what. Try again."
    }
