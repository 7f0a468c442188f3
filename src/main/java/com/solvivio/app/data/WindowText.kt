package com.solvivio.app.data

/** "the last seven days" / "the last 24 hours" / "the last 30 days". */
fun windowPhrase(window: String): String = when (window) {
    "7d" -> "the last seven days"
    "24h" -> "the last 24 hours"
    "30d" -> "the last 30 days"
    else -> "the last $window"
}
