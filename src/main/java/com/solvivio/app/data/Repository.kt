package com.solvivio.app.data

import com.solvivio.app.BuildConfig
import kotlinx.coroutines.flow.MutableStateFlow

/** Shared app-wide state holder. */
object Repository {
    var cache: Cache? = null
    val api = Api(BuildConfig.API_BASE_URL)
    /** App-wide time window, "7d" by default. */
    val window = MutableStateFlow("7d")
    /** Currently selected symbol, or null when none is selected. */
    val selected = MutableStateFlow<String?>(null)
    /** Latest ticker row per symbol. */
    private val rows = HashMap<String, TickerRow>()

    /**
     * Later rows overwrite earlier ones for the same symbol, even within one list.
     */
    fun remember(list: List<TickerRow>) { for (r in list) rows[r.symbol] = r }
    /**
     * Null until a row for that symbol is remembered.
     */
    fun row(symbol: String): TickerRow? = rows[symbol]
}
