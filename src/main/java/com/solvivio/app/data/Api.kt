/*
 * Wraps one Ktor OkHttp client for the backend's REST endpoints and decodes their JSON replies
 * into typed responses. Base URL, JSON settings and timeouts are fixed when the client is built
 * and shared by every call. Most methods return only the decoded body, while leaderboard and daily
 * go through getRaw to also hand back the exact response text.
 */
package com.solvivio.app.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class Api(baseUrl: String = "https://backend.example") {
    companion object {
        /**
         * Shared by content negotiation and getRaw so both decode alike: unknown fields are
         * skipped, and coerceInputValues turns a null for a non-null field or an unknown enum
         * value into the declared default.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    }

    private val client = HttpClient(OkHttp) {
        defaultRequest { url(baseUrl) }
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) { requestTimeoutMillis = 30_000; connectTimeoutMillis = 15_000 }
    }

    // Returns the typed response AND the raw JSON body
    class Raw<T>(val value: T, val json: String)

    /**
     * The body is read once as text and that same string is decoded, so value and json always
     * match; reified T lets decodeFromString pick the serializer, and malformed JSON throws.
     */
    private suspend inline fun <reified T> getRaw(path: String, block: HttpRequestBuilder.() -> Unit): Raw<T> {
        val resp = client.get(path, block)
        val text = resp.bodyAsText()
        return Raw(json.decodeFromString(text), text)
    }

    suspend fun leaderboard(window: String, sort: String, order: String, limit: Int = 50,
                            offset: Int = 0, filters: String? = null): Raw<LeaderboardResponse> =
        getRaw("/api/leaderboard") {
            parameter("window", window); parameter("sort", sort); parameter("order", order)
            parameter("limit", limit); parameter("offset", offset)
            // A null filters leaves the query parameter out entirely instead of sending it empty.
            if (filters != null) parameter("filters", filters)
        }

    suspend fun search(q: String): SearchResponse =
        client.get("/api/search") { parameter("q", q) }.body()

    suspend fun ticker(symbol: String, window: String, limit: Int = 60): TickerDetail =
        client.get("/api/ticker/$symbol") { parameter("window", window); parameter("limit", limit) }.body()

    suspend fun prices(symbol: String, range: String): PricesResponse =
        client.get("/api/ticker/$symbol/prices") { parameter("window", range) }.body()

    suspend fun quote(symbol: String): Quote? {
        val r: QuotesResponse = client.get("/api/quotes") { parameter("symbols", symbol) }.body()
        // Yields null when the map has no entry keyed exactly by the requested symbol string.
        return r.quotes[symbol]
    }

    suspend fun daily(window: String): Raw<DailyResponse> =
        getRaw("/api/tickers/daily") { parameter("window", window) }

    suspend fun summary(): Summary =
        client.get("/api/summary").body()
}
