/*
 * Holds one zone's power, temperature, fan, airflow mode and auto flag.
 */
package vn.torlavio.climate.protocol

data class ZoneState(
    val on: Boolean = false,
    val temp: Float = 22f,
    val fan: Int = 0,
    val mode: Int = 1,
    val auto: Boolean = false,
)
