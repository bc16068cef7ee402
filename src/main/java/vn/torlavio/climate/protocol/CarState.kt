package vn.torlavio.climate.protocol

/**
 * Parsed state of car settings.
 */
data class CarState(
    // Parsed from inbound `#1,...&` frames.
    val time12h: Boolean = false,           // 12 vs 24 hour clock
    val langVi: Boolean = true,             // true=VI, false=EN
    val unlockAll: Boolean = true,          // inverted on wire: "1" = driver only

    val horn: Boolean = true,
    val autoUnlock: Boolean = true,
    val lockSpeed: Boolean = true,
    val autoLock: Boolean = true,

    val trunk: Boolean = true,
    val ambient: Boolean = true,
    val drl: Boolean = true,
    val mirror: Boolean = true,

    val welcomeSec: Int = 30,
    val guideSec: Int = 30,
) {
    companion object {
        fun parse(line: String, prev: CarState): CarState? {
            // Device → app frame layout (at least 14 values after `#1,` prefix):
            //   P[0]  time format     — 12 → time12h
            //   P[1]  unlock mode     — INVERTED: anything but "1" → all_unlock ON
            //   P[2]  lock speed      → lockSpeed
            //   P[3]  auto lock       → autoLock
            //   P[4]  auto unlock     → autoUnlock
            //   P[5]  horn            → horn
            //   P[6]  trunk           → trunk
            //   P[7]  ambient         → ambient
            //   P[8]  daylight run    → drl
            //   P[9]  auto mirror     → mirror
            //   P[10] welcome light   → welcomeSec
            //   P[11] guide light     → guideSec
            //   P[13] language        → langVi (1=VI)
            val payload = line.removePrefix("#1,").removeSuffix("&")
            val p = payload.split(',')
            // Index 13 is read, so at least 14 fields are needed. After this check, plain p[i]
            // indexing cannot go out of bounds. P[12] is never read.
            if (p.size < 14) return null

            fun flag(i: Int): Boolean = p[i].trim() == "1"
            // Non-numeric values become 0, so a bad light field yields 0 seconds.
            fun num(i: Int): Int = p[i].trim().toIntOrNull() ?: 0

            return prev.copy(
                time12h = num(0) == 12,
                unlockAll = !flag(1),     // inverted wire
                lockSpeed = flag(2),
                autoLock = flag(3),
                autoUnlock = flag(4),
                horn = flag(5),
                trunk = flag(6),
                ambient = flag(7),
                drl = flag(8),
                mirror = flag(9),
                welcomeSec = num(10),
                guideSec = num(11),
                langVi = num(13) == 1,
            )
        }
    }
}
