/*
 * Gives the time the current seed slot ends, for timing an alarm. resolveEndsAtMs tries each
 * source in turn, and every candidate passes through clampEnds. seedEndsAtSec is the last-resort
 * grid calculation on ICT wall-clock minutes.
 */
package net.taldario.app.push

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.floor
import net.taldario.app.data.ShopRepo
import net.taldario.app.data.parseFavWatch
import net.taldario.app.ptg
import org.json.JSONObject

/**
 * Seed slot end times on a 5-minute grid in Asia/Ho_Chi_Minh time.
 *
 * End time priority:
 *   1. push payload `ends_at` / `endsAt` / `slot_ends_at` (epoch sec or ms)
 *   2. cached `lastShopWatch` → `slots.seed` end time
 *   3. local minute grid
 * The result is clamped to MIN_ALARM_MS..MAX_ALARM_MS from now.
 */
object SeedSlotClock {
    private val ict: ZoneId = ZoneId.of("Asia/Ho_Chi_Minh")
    const val SEED_SLOT_MINUTES = 5
    const val MIN_ALARM_MS = 15_000L
    const val MAX_ALARM_MS = 5L * 60 * 1000

    fun seedEndsAtSec(nowMs: Long = System.currentTimeMillis(), mod: Int = SEED_SLOT_MINUTES): Long {
        // A mod below 1 is treated as 1, so the division below never divides by zero.
        val m = mod.coerceAtLeast(1)
        val local = Instant.ofEpochMilli(nowMs).atZone(ict)
        // Nudge past the current minute when any seconds have elapsed in it.
        val minutePart = local.minute + (if (local.second > 0 || local.nano > 0) 0.01 else 0.0)
        // At 10:07:30 ICT, minutePart is 7.01 and ceil(7.01/5)*5 is 10, giving 600 - 450 = 150, so
        // the result is now+150 s. At exactly 10:05:00 the deficit is 0 and now is returned. At
        // 10:57:30 the target is minute 60.
        var deficit = (ceil(minutePart / m) * m).toInt() * 60.0 -
            (local.nano / 1e9 + (local.minute * 60.0 + local.second))
        if (deficit < 0) deficit = 0.0
        return nowMs / 1000 + floor(deficit).toLong()
    }

    private fun clampEnds(endsAtMs: Long, nowMs: Long): Long {
        val remain = endsAtMs - nowMs
        // An end that has already passed becomes now+15 s, and one 20 minutes away becomes now+5
        // min.
        return nowMs + remain.coerceIn(MIN_ALARM_MS, MAX_ALARM_MS)
    }

    fun resolveEndsAtMs(
        data: Map<String, String>? = null,
        context: Context? = null,
    ): Long {
        val nowMs = System.currentTimeMillis()
        val fromPayload = listOf("ends_at", "endsAt", "slot_ends_at")
            .asSequence()
            .mapNotNull { data?.get(it)?.toLongOrNull() }
            .filter { it > 0 }
            .firstOrNull()
        if (fromPayload != null) {
            // Values above 10_000_000_000 are taken as milliseconds; a ten-digit seconds value is
            // multiplied by 1000.
            val ms = if (fromPayload > 10_000_000_000L) fromPayload else fromPayload * 1000
            return clampEnds(ms, nowMs)
        }
        val appContext = context?.applicationContext
        if (appContext != null) {
            val prefs = appContext.ptg.prefs
            val cached = prefs.lastShopWatch
            if (!cached.isNullOrBlank()) {
                // Any parse failure is swallowed and falls through to the grid. The return inside
                // this inline lambda exits resolveEndsAtMs itself.
                runCatching {
                    val watch = parseFavWatch(JSONObject(cached))
                    watch.slots["seed"]?.let { slot ->
                        val endsSec = when {
                            slot.endsAt > 0 -> slot.endsAt
                            slot.remainSec > 0 -> {
                                val offset = ShopRepo.clockOffset ?: 0L
                                // Without serverNow, server time is estimated as local seconds
                                // plus ShopRepo.clockOffset, or plain local time when the offset
                                // is null.
                                val nowSec = if (watch.serverNow > 0) watch.serverNow else offset + nowMs / 1000
                                nowSec + slot.remainSec
                            }
                            else -> 0L
                        }
                        // Only an end time still in the future is used; a stale cache falls
                        // through to the grid.
                        if (endsSec > nowMs / 1000) return clampEnds(endsSec * 1000, nowMs)
                    }
                }
            }
        }
        return clampEnds(seedEndsAtSec(nowMs) * 1000, nowMs)
    }
}
