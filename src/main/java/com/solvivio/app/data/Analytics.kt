package com.solvivio.app.data

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Firebase Analytics wrapper. Screens are logged as events, and a persisted
 * user opt-out gates collection.
 *
 * Inert when Firebase isn't configured: every call safely no-ops unless
 * [init] found a FirebaseApp.
 */
object Analytics {
    private const val PREFS = "analytics"
    private const val KEY = "enabled"
    private const val TAG = "Analytics"

    val enabled = MutableStateFlow(true)

    private var fa: FirebaseAnalytics? = null
    private var ctx: Context? = null

    /** True only when Firebase was actually configured. */
    val configured: Boolean get() = fa != null

    fun init(context: Context) {
        ctx = context.applicationContext
        // Read the stored opt-out first so collection starts with that choice, defaulting to
        // enabled.
        enabled.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)
        fa = try {
            // With no initialized FirebaseApp, fa stays null and every event call returns early.
            if (FirebaseApp.getApps(context).isEmpty()) {
                Log.i(TAG, "Firebase not configured; analytics off")
                null
            } else FirebaseAnalytics.getInstance(context).also { it.setAnalyticsCollectionEnabled(enabled.value) }
        } catch (e: Exception) {
            Log.i(TAG, "Firebase not configured; analytics off (${e.javaClass.simpleName})")
            null
        }
    }

    fun setEnabled(on: Boolean) {
        enabled.value = on
        // Before init, ctx and fa are null, so the change stays in memory only.
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(KEY, on)?.apply()
        fa?.setAnalyticsCollectionEnabled(on)
    }

    /** Log a screen visit as a screen_view event. */
    fun screen(name: String) = event("screen_view", "screen_name" to name)

    /** Typed custom event. Caps: ≤25 params/event, each name ≤40 chars,
     *  String values ≤100 chars; null values are skipped. */
    fun event(name: String, vararg params: Pair<String, Any?>) {
        val a = fa ?: return
        // Checked on each call, so toggling takes effect from the next event.
        if (!enabled.value) return // respect opt-out
        val b = Bundle()
        // Params past 25 are dropped; keys sharing their first 40 characters collide and the later
        // value wins.
        for ((k, v) in params.take(25)) {
            val key = k.take(40)
            when (v) {
                null -> Unit
                is Int -> b.putLong(key, v.toLong())
                is Long -> b.putLong(key, v)
                is Double -> b.putDouble(key, v)
                is Float -> b.putDouble(key, v.toDouble())
                is Boolean -> b.putLong(key, if (v) 1L else 0L) // 0/1
                else -> b.putString(key, v.toString().take(100))
            }
        }
        a.logEvent(name.take(40), b)
    }
}
