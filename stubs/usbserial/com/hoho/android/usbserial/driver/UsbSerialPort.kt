// Stand-in for the usb-serial-for-android library (no registry here serves it): only the members
// that SerialLink calls, written from those calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** One serial port of a [UsbSerialDriver]. */
interface UsbSerialPort {
    val driver: UsbSerialDriver

    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    @Throws(IOException::class)
    fun setDTR(value: Boolean)

    @Throws(IOException::class)
    fun setRTS(value: Boolean)

    /** Reads what has arrived within [timeout] ms; 0 when nothing came. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    /** Writes all of [src] or throws. */
    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    @Throws(IOException::class)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val STOPBITS_2 = 2
        const val PARITY_NONE = 0
    }
}
