/*
 * Turns nullable doubles into short display strings, and every function returns an em dash for
 * null. money builds on compact, and pct builds on signed. Locale.US keeps the decimal point a
 * dot.
 */
package com.solvivio.app.data

import java.util.Locale
import kotlin.math.abs

/** Number formatting helpers; missing values render as an em dash. */
object Format {
    fun compact(v: Double?): String {
        if (v == null) return "—"
        val a = abs(v)
        val (div, unit) = when {
            a >= 1e12 -> 1e12 to "T"
            a >= 1e9 -> 1e9 to "B"
            a >= 1e6 -> 1e6 to "M"
            a >= 1e3 -> 1e3 to "K"
            else -> 1.0 to ""
        }
        val n = v / div
        // Suffixed values keep one decimal and drop a trailing .0, so 1,530,000 becomes 1.5M and
        // 2,000,000 becomes 2M.
        return if (unit.isEmpty()) String.format(Locale.US, "%.0f", n)
               else String.format(Locale.US, "%.1f", n).removeSuffix(".0") + unit
    }

    fun money(v: Double?): String = if (v == null) "—" else "$" + compact(v)

    fun price(v: Double?): String = when {
        v == null -> "—"
        abs(v) >= 1000 -> String.format(Locale.US, "$%,.0f", v)
        else -> String.format(Locale.US, "$%.2f", v)
    }

    /** Signed number using a typographic minus sign. */
    fun signed(v: Double?, digits: Int = 2): String {
        if (v == null) return "—"
        val s = String.format(Locale.US, "%.${digits}f", abs(v))
        // The sign is added to the absolute value by hand, so zero shows as +0.00.
        return if (v < 0) "−$s" else "+$s"
    }

    fun pct(v: Double?, digits: Int = 1): String = if (v == null) "—" else signed(v, digits) + "%"

    fun plain(v: Double?, digits: Int = 2): String =
        if (v == null) "—" else String.format(Locale.US, "%.${digits}f", v).replace("-", "−")
}
