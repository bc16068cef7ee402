package vn.torlavio.climate.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import vn.torlavio.climate.protocol.AcCmd

/**
 * Bound to cmd; invoke forwards the fan-sync flag to fanDown.
 */
internal class FanDownRef(cmd: AcCmd) : FunctionReferenceImpl(1, cmd, AcCmd::class.java, "fanDown", "fanDown(Z)Ljava/lang/String;", 0), (Boolean) -> Any? {
   override fun invoke(fanSynced: Boolean): String {
      return (receiver as AcCmd).fanDown(fanSynced)
   }
}
