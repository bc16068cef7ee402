package vn.torlavio.climate.protocol

/**
 * Parsed state of the AC unit. Reflects the latest `#0,...&` frame the
 * unit has sent. All fields default to "off / unknown" before the first frame.
 */
data class AcState(
    val connected: Boolean = false,

    val power: Boolean = false,         // true if either side is running
    val ac: Boolean = false,            // AC button
    val ion: Boolean = false,           // ION button
    val sync: Boolean = false,          // SYNC button
    val max: Boolean = false,           // MAX A/C button
    val recirc: Boolean = false,        // RECIRCULATION button
    val defrost: Boolean = false,       // DEFROST button (front defrost)

    val driver: ZoneState = ZoneState(),
    val passenger: ZoneState = ZoneState(),
) {
    companion object {
        /**
         * Parse an `#0,v1,v2,...&` frame. Returns null if the frame is too
         * short. Values are positional in the comma-separated payload.
         *
         * Layout (indices into the comma-split P array):
         *   P[0]  SYNC
         *   P[1]  AC
         *   P[2]  ION
         *   P[3]  RECIRCULATION
         *   P[4]  MAX A/C
         *   P[5]  driver side  on/off
         *   P[6]  driver mode  (1..3)
         *   P[7]  driver temp  °C
         *   P[8]  driver wind level
         *   P[9]  passenger on/off
         *   P[10] passenger mode
         *   P[11] passenger temp
         *   P[12] passenger wind level
         *   last  DEFROST
         */
        fun parse(line: String, prev: AcState): AcState? {
            // Strip leading `#0,` and trailing `&`
            val payload = line.removePrefix("#0,").removeSuffix("&")
            val p = payload.split(',')
            // Frames under 13 fields are rejected so the fixed reads up to P[12] always have data.
            // A null result lets the caller keep its previous state.
            if (p.size < 13) return null

            val syncOn   = p.flag(0)
            val acOn     = p.flag(1)
            val ionOn    = p.flag(2)
            val recircOn = p.flag(3)
            val maxOn    = p.flag(4)
            val drvOn    = p.flag(5)
            val pasOn    = p.flag(9)

            val driver = ZoneState(
                on = drvOn,
                temp = p.temp(7),
                mode = p.int(6).coerceIn(1, 3),
                fan = p.int(8),
            )
            val pass = ZoneState(
                on = pasOn,
                temp = p.temp(11),
                mode = p.int(10).coerceIn(1, 3),
                fan = p.int(12),
            )
            // Defrost is read from the final field rather than a fixed index, so its position
            // moves with frame length. In a 14-field frame it is P[13]; a 13-field frame has none.
            val defrostOn = p.size > 13 && p.flag(p.size - 1)

            return prev.copy(
                connected = true,
                power = p.int(8) > 0 || p.int(12) > 0 || drvOn || pasOn || acOn,
                ac = acOn,
                ion = ionOn,
                sync = syncOn,
                max = maxOn,
                recirc = recircOn,
                defrost = defrostOn,
                driver = driver,
                passenger = pass,
            )
        }

        /**
         * Only an exact "1" after trimming counts as on. Missing fields read as off.
         */
        private fun List<String>.flag(i: Int) = getOrNull(i)?.trim() == "1"
        /**
         * Missing or non-numeric values read as 0.
         */
        private fun List<String>.int(i: Int) = getOrNull(i)?.trim()?.toIntOrNull() ?: 0
        /**
         * Missing or unparseable temperatures fall back to 22 °C.
         */
        private fun List<String>.temp(i: Int) = getOrNull(i)?.trim()?.toFloatOrNull() ?: 22f
    }
}
