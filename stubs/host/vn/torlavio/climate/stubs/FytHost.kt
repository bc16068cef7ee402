// Stand-in for the FYT head unit's com.syu.ms service (a host program, not rebuilt): a toolkit
// Binder that hands out the canbus module; the module keeps the registered callback and reports
// the canbus profile it holds.
package vn.torlavio.climate.stubs

import android.app.Application
import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import org.robolectric.Shadows.shadowOf

class FytHost(initial: Int) {
    /** The canbus profile the head unit runs now. */
    @Volatile var current = initial
        private set
    private var callback: IBinder? = null

    private val module = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(MODULE)
            when (code) {
                3 -> { callback = data.readStrongBinder(); report() }
                1 -> if (data.readInt() == C_SET_CANBUS_ID) {
                    data.createIntArray()?.firstOrNull()?.let { current = it; report() }
                }
                else -> return false
            }
            return true
        }
    }

    private val toolkit = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 1) return false
            data.enforceInterface(TOOLKIT)
            val which = data.readInt()
            reply?.writeNoException()
            reply?.writeStrongBinder(if (which == MODULE_CANBUS) module else null)
            return true
        }
    }

    private fun report() {
        val cb = callback ?: return
        val p = Parcel.obtain()
        try {
            p.writeInterfaceToken(CALLBACK)
            p.writeInt(U_CANBUS_ID)
            p.writeIntArray(intArrayOf(current))
            p.writeFloatArray(null)
            p.writeStringArray(null)
            cb.transact(1, p, null, IBinder.FLAG_ONEWAY)
        } finally { p.recycle() }
    }

    companion object {
        private const val TOOLKIT = "com.syu.ipc.IRemoteToolkit"
        private const val MODULE = "com.syu.ipc.IRemoteModule"
        private const val CALLBACK = "com.syu.ipc.IModuleCallback"
        private const val MODULE_CANBUS = 7
        private const val U_CANBUS_ID = 1000
        private const val C_SET_CANBUS_ID = 1000

        /** The head unit (one a process, as FytCanbus binds once), running the PSA profile. */
        val host = FytHost(2097491)

        /** Makes bindService on com.syu.ms reach the host. */
        fun attach(app: Application): FytHost {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName("com.syu.ms", "app.ToolkitService"), host.toolkit)
            return host
        }
    }
}
