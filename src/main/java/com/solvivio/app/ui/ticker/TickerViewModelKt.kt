@file:JvmName("TickerViewModelKt")

package com.solvivio.app.ui.ticker

/** Range chips: server token → label. */
val Ranges: List<Pair<String, String>> = listOf(
    "24h" to "Today",
    "3d" to "3D",
    "7d" to "7D",
    "30d" to "1M",
    "3mo" to "3M",
    "6mo" to "6M",
    "ytd" to "YTD",
    "1y" to "1Y",
    "3y" to "3Y",
    "5y" to "5Y",
)
