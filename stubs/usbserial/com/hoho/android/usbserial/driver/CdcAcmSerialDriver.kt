// Stand-in for the usb-serial-for-android library (no registry here serves it): a CDC-ACM port
// over UsbDeviceConnection, with only the members that SerialLink calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/** USB CDC-ACM (communications class) serial device, such as the Mega's 16U2. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        override val driver: UsbSerialDriver get() = this@CdcAcmSerialDriver
        private var conn: UsbDeviceConnection? = null
        private var control: UsbInterface? = null
        private var data: UsbInterface? = null
        private var inEp: UsbEndpoint? = null
        private var outEp: UsbEndpoint? = null
        private var dtr = false
        private var rts = false

        override fun open(connection: UsbDeviceConnection) {
            if (conn != null) throw IOException("cổng đã mở")
            val all = (0 until device.interfaceCount).map { device.getInterface(it) }
            val ctl = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: all.first()
            val dat = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } ?: all.last()
            for (itf in setOf(ctl, dat)) {
                if (!connection.claimInterface(itf, true)) throw IOException("không chiếm được interface ${itf.id}")
            }
            for (i in 0 until dat.endpointCount) {
                val ep = dat.getEndpoint(i)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep else outEp = ep
            }
            if (inEp == null || outEp == null) throw IOException("không có endpoint bulk")
            control = ctl; data = dat; conn = connection
        }

        private fun controlOut(request: Int, value: Int, buf: ByteArray?) {
            val c = conn ?: throw IOException("cổng chưa mở")
            val n = c.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value, control!!.id,
                buf, buf?.size ?: 0, 5000)
            if (n < 0) throw IOException("lệnh điều khiển 0x${request.toString(16)} lỗi")
        }

        // There are no range checks here: any stopBits other than STOPBITS_2 gives one stop bit,
        // and parity and dataBits go out as given. The library instead throws
        // IllegalArgumentException for a bad baud rate, data bits, stop bits or parity.
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val stop = if (stopBits == UsbSerialPort.STOPBITS_2) 2 else 0
            controlOut(SET_LINE_CODING, 0, byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(),
                (baudRate shr 16).toByte(), (baudRate shr 24).toByte(), stop.toByte(), parity.toByte(),
                dataBits.toByte()))
        }

        private fun lineState() = controlOut(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)
        override fun setDTR(value: Boolean) { dtr = value; lineState() }
        override fun setRTS(value: Boolean) { rts = value; lineState() }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val c = conn ?: throw IOException("cổng chưa mở")
            return c.bulkTransfer(inEp, dest, dest.size, timeout).coerceAtLeast(0)
        }

        override fun write(src: ByteArray, timeout: Int) {
            val c = conn ?: throw IOException("cổng chưa mở")
            var off = 0
            while (off < src.size) {
                val n = c.bulkTransfer(outEp, src, off, src.size - off, timeout)
                if (n <= 0) throw IOException("ghi USB lỗi sau $off/${src.size} byte")
                off += n
            }
        }

        // Closing a port that is not open simply returns here, unlike the library, which throws
        // IOException when the port is already closed.
        override fun close() {
            val c = conn ?: return
            conn = null
            listOfNotNull(control, data).forEach { c.releaseInterface(it) }
            c.close()
        }
    }

    companion object {
        private const val REQTYPE_HOST_TO_INTERFACE = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
    }
}
