/*
 * Holds the theme choice as an observable flow, loads it from shared preferences once in init, and
 * writes each later change back.
 */
package com.solvivio.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** Appearance preference, persisted. */
object Appearance {
    private const val PREFS = "appearance"
    private const val KEY = "theme"

    val mode = MutableStateFlow(ThemeMode.System)

    /**
     * Null until init runs, so a set call before init still updates the flow but persists nothing.
     */
    private var ctx: Context? = null

    fun init(context: Context) {
        ctx = context.applicationContext
        mode.value = ThemeMode.from(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null),
        )
    }

    fun set(next: ThemeMode) {
        Analytics.event("theme_change", "mode" to next.key)
        mode.value = next
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(KEY, next.key)?.apply()
    }
}
