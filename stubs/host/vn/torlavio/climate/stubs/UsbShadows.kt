// Stand-in plumbing for the Mega (a device): Robolectric's own USB shadows only pipe bytes, so
// these shadows hand the connection's transfers to the attached Mega and record permission
// requests the way the system dialog would get them. Listed in robolectric.properties.
package vn.torlavio.climate.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbDeviceConnection::class)
class MegaConnectionShadow : ShadowUsbDeviceConnection() {
    private fun mega() = Mega.attached

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?,
                                 length: Int, timeout: Int): Int {
        val m = mega() ?: return -1
        if (request == 0x22) m.lineState(value)
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val m = mega() ?: return -1
        return if (endpoint.address and 0x80 != 0) m.read(buffer, offset, length, timeout)
        else m.write(buffer, offset, length)
    }
}

@Implements(UsbManager::class)
class UsbPermissionShadow : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        requests += device to pi
    }

    companion object {
        /** Permission requests not yet answered. */
        val requests = CopyOnWriteArrayList<Pair<UsbDevice, PendingIntent>>()

        /** The user taps "allow" in the system dialog for every pending request. */
        fun grantAll(ctx: Context) {
            val usb = ctx.getSystemService(UsbManager::class.java)
            for ((dev, pi) in requests) {
                shadowOf(usb).addOrUpdateUsbDevice(dev, true)
                pi.send(ctx, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, dev)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
            }
            requests.clear()
        }
    }
}
