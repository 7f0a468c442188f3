package com.solvivio.app.data

/** Appearance choice; [key] is the value stored in preferences. */
enum class ThemeMode(val key: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        /** Null or an unknown key gives System. */
        fun from(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: System
    }
}
