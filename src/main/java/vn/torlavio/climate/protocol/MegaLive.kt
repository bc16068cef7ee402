package vn.torlavio.climate.protocol

/**
 * Live MEGA state decoded from `$C` packet lines.
 *
 *   `$C,G,S,D,T,OUT,H,CONS,AVG,KMX5`
 *      G     gear code (2=R / 3=N / 4=D / 1=P)
 *      S     km/h
 *      D     door byte bitmask (0x80 FL / 0x40 FR / 0x20 RL / 0x10 RR / 0x08 trunk)
 *      T     turn bitmask (1=L 2=R 4=left cam 8=right cam)
 *      OUT   outside temperature × 2
 *      H     headlight 0/1
 *      CONS  fuel consumption ×10 (12.0 L → 120)
 *      AVG   avg speed km/h
 *      KMX5  trip distance in km × 5
 */
data class MegaLive(
    val gear: Int = 0,
    val speed: Int = 0,
    /** Door byte bitmap. `-1` = unknown. */
    val doors: Int = -1,
    /** Turn-signal / camera-request bitmask. */
    val turn: Int = 0,
    /** Raw OUT value (`OUT / 2` °C). `-1` = unknown. */
    val outRaw: Int = -1,
    val headlight: Boolean = false,
    /** L/100 km × 10 — `120` = 12.0 L/100 km. `-1` = unknown. */
    val consX10: Int = -1,
    val avgSpeed: Int = -1,
    /** Trip distance in km × 5. `-1` = unknown. */
    val kmX5: Int = -1,
    /** True after at least one successful C packet has been parsed. */
    val fresh: Boolean = false,
) {
    /**
     * -1 means unknown but has every bit set, so without the doors >= 0 guard an unknown byte
     * would report all doors and the trunk open.
     */
    val doorFL: Boolean get() = doors >= 0 && (doors and 0x80) != 0
    val doorFR: Boolean get() = doors >= 0 && (doors and 0x40) != 0
    val doorRL: Boolean get() = doors >= 0 && (doors and 0x20) != 0
    val doorRR: Boolean get() = doors >= 0 && (doors and 0x10) != 0
    val trunk:  Boolean get() = doors >= 0 && (doors and 0x08) != 0
    /**
     * Both unknown (-1) and all closed (0) give false here.
     */
    val anyDoor: Boolean get() = doors > 0

    val turnLeft:  Boolean get() = (turn and 1) != 0
    val turnRight: Boolean get() = (turn and 2) != 0
    val camLeft:   Boolean get() = (turn and 4) != 0
    val camRight:  Boolean get() = (turn and 8) != 0
    /**
     * Hazards set both bits, so turnLeft and turnRight also read true then.
     */
    val hazard:    Boolean get() = turnLeft && turnRight

    /** Decoded outside °C, or null when `OUT` is unknown. */
    val outTemp: Float? get() = if (outRaw < 0) null else outRaw / 2.0f

    /** Compact gear glyph for widget / car-screen rendering. */
    val gearLetter: String get() = when (gear) {
        2 -> "R"
        3 -> "N"
        4 -> "D"
        1 -> "P"
        else -> "–"
    }

    /** L/100 km, or null when unknown. */
    val consumption: Float? get() = if (consX10 < 0) null else consX10 / 10.0f

    /** Trip distance, km. */
    val tripKm: Float? get() = if (kmX5 < 0) null else kmX5 / 5.0f

    companion object {
        /**
         * Parse one MCU packet line into [MegaLive]. Only `$C` is decoded; null is returned when
         * the line isn't a `$C` frame with at least ten fields. Unparseable fields become 0.
         */
        fun parse(line: String, prev: MegaLive): MegaLive? {
            // A leading $ and a trailing newline are optional; "$C,4,60,0,0,47,1,120,55,63" gives
            // 23.5 °C, 12.0 L/100 km and 12.6 km.
            val parts = line.removePrefix("$").removeSuffix("\n").trim().split(',')
            // Fields past the tenth are ignored.
            if (parts.getOrNull(0) != "C" || parts.size < 10) return null
            return prev.copy(
                gear = parts.parseN(1),
                speed = parts.parseN(2),
                doors = parts.parseN(3),
                turn = parts.parseN(4),
                outRaw = parts.parseN(5),
                headlight = parts.parseN(6) == 1,
                consX10 = parts.parseN(7),
                avgSpeed = parts.parseN(8),
                kmX5 = parts.parseN(9),
                fresh = true
            )
        }

        /**
         * A missing or non-numeric field becomes 0, not the -1 unknown marker, so it reads as a
         * real value such as 0 °C.
         */
        private fun List<String>.parseN(i: Int): Int = getOrNull(i)?.trim()?.toIntOrNull() ?: 0
    }
}
