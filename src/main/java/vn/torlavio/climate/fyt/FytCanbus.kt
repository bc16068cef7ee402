/*
 * Binds to the com.syu.ms toolkit service, asks it for the canbus module binder, and registers a
 * local callback binder so the unit reports the attached canbus profile into current. connect must
 * run first: setProfile returns false until onServiceConnected has stored module. All state lives
 * in this singleton, so one binding and one callback serve the whole process, and each connection
 * step is published as text through status.
 */
package vn.torlavio.climate.fyt

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Đổi hồ sơ canbus của màn FYT qua dịch vụ com.syu.ms và nghe hồ sơ đang gắn.
 */
object FytCanbus {
    private const val TAG = "FytCanbus"
    private const val TOOLKIT = "com.syu.ipc.IRemoteToolkit"
    private const val MODULE = "com.syu.ipc.IRemoteModule"
    private const val CALLBACK = "com.syu.ipc.IModuleCallback"
    /**
     * Code passed to the toolkit's transaction 1 to select which module binder comes back.
     */
    private const val MODULE_CANBUS = 7
    private const val U_CANBUS_ID = 1000
    private const val C_SET_CANBUS_ID = 1000

    data class Profile(val id: Int, val name: String)

    /** Các hồ sơ có thể chọn. */
    val PROFILES = listOf(
        Profile(1114560, "6606 → VinFast → Lux A/SA (ẩn, giao diện 2 vùng)"),
        Profile(2097491, "Raise → Peugeot → ALL → No Air Panel.Mid (PSA, đang dùng với bản vá)"),
        Profile(3407923, "Raise → BMW → X5 1999-2006 (firmware dưỡng gốc)"),
    )

    /**
     * Listed ids map to their label; any other id is split into its low 16 bits and bits 16-23, so
     * 131077 (0x20005) gives "canbus 5, biến thể 2".
     */
    fun nameOf(id: Int): String = PROFILES.firstOrNull { it.id == id }?.name
        ?: "canbus ${id and 0xFFFF}, biến thể ${(id shr 16) and 0xFF}"

    private val _current = MutableStateFlow<Int?>(null)
    /** Hồ sơ canbus đang gắn, do màn báo về. */
    val current: StateFlow<Int?> = _current

    private val _status = MutableStateFlow("Chưa kết nối dịch vụ canbus của màn")
    val status: StateFlow<String> = _status

    private var module: IBinder? = null
    /**
     * Guards connect against binding twice; onServiceDisconnected never resets it.
     */
    private var bound = false

    // Màn đẩy canbus về qua transact code=1.
    private val callback = object : android.os.Binder() {
        override fun onTransact(code: Int, data: android.os.Parcel, reply: android.os.Parcel?, flags: Int): Boolean {
            // Code 1 carries an int event id then an int array; only the canbus event with a
            // non-empty array updates current, and every other code-1 event is still read and
            // answered true.
            if (code == 1) {
                data.enforceInterface(CALLBACK)
                val event = data.readInt()
                val vals = data.createIntArray()
                if (event == U_CANBUS_ID && vals != null && vals.isNotEmpty()) {
                    _current.value = vals[0]
                }
                return true
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(CALLBACK)
                return true
            }
            return super.onTransact(code, data, reply, flags)
        }
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, toolkit: IBinder) {
            try {
                // Exceptions from either transaction are caught below and reported in status
                // rather than escaping the callback.
                val m = getRemoteModule(toolkit, MODULE_CANBUS)
                if (m == null) {
                    _status.value = "Dịch vụ không trả module canbus"
                    return
                }
                module = m
                register(m, U_CANBUS_ID)
                _status.value = "Đã kết nối dịch vụ canbus của màn"
            } catch (e: Exception) {
                Log.w(TAG, "ket noi loi", e)
                _status.value = "Lỗi kết nối: ${e.message}"
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing module makes setProfile return false until the system reconnects and
            // onServiceConnected stores a fresh binder.
            module = null
            _status.value = "Mất kết nối dịch vụ canbus"
        }
    }

    /** Mở kết nối tới com.syu.ms. */
    fun connect(ctx: Context) {
        if (bound) return
        val intent = Intent("com.syu.ms.toolkit").setComponent(
            ComponentName("com.syu.ms", "app.ToolkitService")
        )
        // bindService can throw, for example SecurityException, or return false when no such
        // service exists; both leave bound false, so a later connect tries again.
        bound = try {
            ctx.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) { false }
        if (!bound) _status.value = "Không bind được com.syu.ms (máy không phải FYT?)"
    }

    /** Gửi lệnh đổi hồ sơ. Trả về true nếu đã gửi lệnh. */
    fun setProfile(id: Int): Boolean {
        val m = module ?: return false
        val data = android.os.Parcel.obtain()
        val reply = android.os.Parcel.obtain()
        return try {
            // Request layout: interface token, command code, an int array holding the profile id,
            // then null float and string arrays as the remaining arguments.
            data.writeInterfaceToken(MODULE)
            data.writeInt(C_SET_CANBUS_ID)
            data.writeIntArray(intArrayOf(id))
            data.writeFloatArray(null)
            data.writeStringArray(null)
            // The call is one-way, so reply stays empty and true means only "sent". The applied
            // profile arrives later through current.
            m.transact(1, data, reply, IBinder.FLAG_ONEWAY)
            _status.value = "Đã gửi lệnh đổi hồ sơ sang $id"
            true
        } catch (e: Exception) {
            _status.value = "Gửi lệnh lỗi: ${e.message}"; false
        } finally { reply.recycle(); data.recycle() }
    }

    private fun getRemoteModule(toolkit: IBinder, code: Int): IBinder? {
        val data = android.os.Parcel.obtain()
        val reply = android.os.Parcel.obtain()
        try {
            data.writeInterfaceToken(TOOLKIT)
            data.writeInt(code)
            toolkit.transact(1, data, reply, 0)
            // Rethrows any exception the toolkit wrote into the reply before the binder is read.
            reply.readException()
            return reply.readStrongBinder()
        } finally { reply.recycle(); data.recycle() }
    }

    private fun register(m: IBinder, updateCode: Int) {
        val data = android.os.Parcel.obtain()
        try {
            data.writeInterfaceToken(MODULE)
            data.writeStrongBinder(callback)
            data.writeInt(updateCode)
            // Sent one-way with no reply parcel, so a failed registration on the remote side is
            // not reported here.
            data.writeInt(1)
            m.transact(3, data, null, IBinder.FLAG_ONEWAY)
        } finally { data.recycle() }
    }
}
