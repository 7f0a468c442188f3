/*
 * Plain unit tests, with no Android runtime, of the data-layer rules: filter query building,
 * stored theme keys, number formatting, user-facing error messages and the file cache.
 */
package com.solvivio.app.data

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataRulesTest {
    @Test fun filtersQueryHoldsOnlyTheSetEnds() {
        assertNull(Filters().toQuery())
        // Heat sets only a minimum; the query leaves out the unset max and counts both set
        // filters.
        val f = Filters(heat = Range(min = -0.2), market_cap = Range(1e9, 1e12))
        assertEquals(2, f.count)
        assertEquals("""{"heat":{"min":-0.2},"market_cap":{"min":1.0E9,"max":1.0E12}}""", f.toQuery())
    }

    @Test fun themeModeFromAStoredKey() {
        assertEquals(ThemeMode.Dark, ThemeMode.from("dark"))
        assertEquals(ThemeMode.System, ThemeMode.from(null))
        assertEquals(ThemeMode.System, ThemeMode.from("sepia"))
    }

    @Test fun formatting() {
        assertEquals("2M", Format.compact(2_000_000.0))
        assertEquals("1.5M", Format.compact(1_500_000.0))
        assertEquals("999", Format.compact(999.0))
        assertEquals("—", Format.money(null))
        // 1234.4 shows with a thousands separator and no decimals, while 12.5 keeps two; negatives
        // use the minus sign, not a hyphen.
        assertEquals("$1,234", Format.price(1234.4))
        assertEquals("$12.50", Format.price(12.5))
        assertEquals("+0.00", Format.signed(0.0))
        assertEquals("−1.2%", Format.pct(-1.23))
        assertEquals("−0.50", Format.plain(-0.5))
    }

    @Test fun userMessagesNameTheFailure() {
        assertEquals("No connection. Check your network and try again.", UnknownHostException().userMessage())
        assertEquals("solvivio took too long to answer. Try again.", SocketTimeoutException().userMessage())
        assertEquals("Couldn't reach solvivio. Try again.", IOException().userMessage())
        // Errors other than network ones name the subject passed in.
        assertEquals("Couldn't load the trends. Try again.", IllegalStateException().userMessage("the trends"))
    }

    @Test fun cacheKeepsBodyTimeAndScanIdAndFallsBackWithoutMetadata() {
        val dir = Files.createTempDirectory("cache").toFile()
        val cache = Cache(dir)
        assertNull(cache.get("daily|7d"))
        cache.put("daily|7d", "{}", 42)
        val hit = cache.get("daily|7d")!!
        // Metadata keeps the scan id passed to put beside the body.
        assertEquals("{}" to 42, hit.json to hit.scanId)
        // Keys differing only in characters outside [A-Za-z0-9_.-] share one file.
        assertEquals("{}", cache.get("daily?7d")!!.json)
        // A corrupt metadata file still yields the body: the time falls back to the json file's
        // modification time and the scan id to null.
        File(dir, "daily_7d.meta").writeText("garbage")
        val fallback = cache.get("daily|7d")!!
        assertEquals(File(dir, "daily_7d.json").lastModified() to null, fallback.fetchedAt to fallback.scanId)
        cache.clear()
        assertNull(cache.get("daily|7d"))
    }
}
