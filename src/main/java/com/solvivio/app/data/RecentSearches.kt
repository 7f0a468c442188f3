/*
 * Keeps recently opened symbols in private SharedPreferences as one string, newline between
 * entries and tab between symbol and optional name. Each add reloads, moves the symbol to the
 * front and trims to MAX.
 */
package com.solvivio.app.data

import android.content.Context

/** Persists recently opened stocks (newest first) in SharedPreferences. */
object RecentSearches {
    data class Entry(val symbol: String, val name: String?)

    private const val PREFS = "recent_searches"
    private const val KEY = "items"
    const val MAX = 8

    fun load(ctx: Context): List<Entry> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        return raw.split("\n").filter { it.isNotBlank() }.map {
            // Limit 2 keeps any tabs inside the name; a missing or blank name loads as null.
            val parts = it.split("\t", limit = 2)
            Entry(parts[0], parts.getOrNull(1)?.takeIf { n -> n.isNotBlank() })
        }
    }

    fun add(ctx: Context, symbol: String, name: String?) {
        // Adding B to [A, B] gives [B, A], so a symbol is never stored twice.
        val updated = (listOf(Entry(symbol, name)) + load(ctx).filterNot { it.symbol == symbol }).take(MAX)
        save(ctx, updated)
    }

    fun clear(ctx: Context) = save(ctx, emptyList())

    private fun save(ctx: Context, items: List<Entry>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, items.joinToString("\n") { "${it.symbol}\t${it.name.orEmpty()}" }).apply()
    }
}
