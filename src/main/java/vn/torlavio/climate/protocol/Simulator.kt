/*
 * Maps a button frame such as "#0,<key>&" to a new immutable AcState, returning the state
 * unchanged for any other input. Global keys are matched first; the rest are per-zone keys whose
 * "d_" prefix selects the driver zone. Most zone edits go through put, which copies driver changes
 * to the passenger while sync is on and turns sync off on a passenger edit.
 */
package vn.torlavio.climate.protocol

object Simulator {

    fun apply(s: AcState, raw: String): AcState {
        if (!raw.startsWith("#0,")) return s
        // For example, "#0,d_temp_up&" yields the key "d_temp_up".
        val key = raw.removePrefix("#0,").removeSuffix("&")
        val d = s.driver
        val p = s.passenger
        // The global toggles start from n, so they also switch power on; MAX_AC off and SYNC start
        // from s and keep the current power value.
        val n = s.copy(power = true)

        fun zone(isDriver: Boolean): ZoneState = if (isDriver) d else p

        // Ghi vùng đã đổi; khi đồng bộ, vùng lái kéo theo vùng khách, còn đổi vùng khách thì bỏ đồng bộ.
        fun put(isDriver: Boolean, z: ZoneState): AcState {
            var u = if (isDriver) s.copy(driver = z) else s.copy(passenger = z)
            if (s.sync && isDriver) u = u.copy(passenger = z)
            if (s.sync && !isDriver) u = u.copy(sync = false)
            return u
        }

        when (key) {
            AcCmd.MAX_AC -> {
                // Pressing MAX while it is active only clears the flag and leaves fans, AC and
                // recirculation as they were.
                return if (s.max) {
                    s.copy(max = false)
                } else {
                    n.copy(max = true, ac = true, recirc = true,
                        driver = d.copy(fan = 7, auto = false),
                        passenger = p.copy(fan = 7, auto = false))
                }
            }
            AcCmd.AC -> return n.copy(ac = !s.ac)
            AcCmd.ION -> return n.copy(ion = !s.ion)
            AcCmd.SYNC -> {
                return if (s.sync) s.copy(sync = false)
                else s.copy(sync = true, passenger = d)
            }
            AcCmd.RECIRC -> return n.copy(recirc = !s.recirc)
            // START raises each fan to at least 2, so fan 0 becomes 2 and fan 5 stays 5.
            AcCmd.START -> return s.copy(power = true, ac = true,
                driver = d.copy(fan = maxOf(d.fan, 2)),
                passenger = p.copy(fan = maxOf(p.fan, 2)))
            AcCmd.DEFROST -> return n.copy(defrost = !s.defrost)
        }

        // Các phím còn lại có dạng "<vùng>_<lệnh>": "d_" là vùng lái, còn lại là vùng khách.
        val isDriver = key.startsWith("d_")
        val z = zone(isDriver)
        // drop(2) strips the two-character zone prefix, so "p_wind_up" and "d_wind_up" both match
        // "wind_up"; unknown keys return s unchanged.
        return when (key.drop(2)) {
            "temp_up" -> put(isDriver, z.copy(temp = (z.temp + 0.5f).coerceAtMost(32f))).copy(power = true)
            "wind_off" -> s.copy(power = false, max = false,
                driver = d.copy(fan = 0, auto = false),
                passenger = p.copy(fan = 0, auto = false))
            "wind_top" -> put(isDriver, z.copy(mode = 1)).copy(power = true)
            "wind_auto" -> put(isDriver, z.copy(auto = !z.auto)).copy(power = true)
            "wind_both" -> put(isDriver, z.copy(mode = 2)).copy(power = true)
            "wind_down" -> {
                val nd = put(isDriver, z.copy(fan = (z.fan - 1).coerceAtLeast(0), auto = false))
                // Power stays on only while a fan is above zero or auto is on, so lowering the
                // last fan from 1 to 0 turns power off.
                nd.copy(power = nd.driver.fan > 0 || nd.passenger.fan > 0 || nd.driver.auto || nd.passenger.auto)
            }
            "wind_bottom" -> put(isDriver, z.copy(mode = 3)).copy(power = true)
            "wind_change" -> put(isDriver, z.copy(mode = z.mode % 3 + 1)).copy(power = true)
            "wind_up" -> put(isDriver, z.copy(fan = (z.fan + 1).coerceAtMost(7), auto = false)).copy(power = true)
            "temp_down" -> put(isDriver, z.copy(temp = (z.temp - 0.5f).coerceAtLeast(16f))).copy(power = true)
            else -> s
        }
    }
}
