package vn.torlavio.climate.ui

import vn.torlavio.climate.protocol.AcCmd

/**
 * Bound to cmd; invoke forwards the driver-side flag to fanDown.
 */
internal class FanDownRef(private val cmd: AcCmd) : (Boolean) -> String {
   override fun invoke(driver: Boolean): String {
      return cmd.fanDown(driver)
   }
}
