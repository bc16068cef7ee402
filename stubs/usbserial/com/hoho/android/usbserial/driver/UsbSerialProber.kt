// Stand-in for the usb-serial-for-android library (no registry here serves it): only the members
// that SerialLink calls, written from those calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Picks a driver for a device from a table of vendor / product ids. */
class UsbSerialProber(private val table: Map<Pair<Int, Int>, (UsbDevice) -> UsbSerialDriver>) {

    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        table[device.vendorId to device.productId]?.invoke(device)

    fun findAllDrivers(usb: UsbManager): List<UsbSerialDriver> =
        usb.deviceList.values.mapNotNull { probeDevice(it) }

    companion object {
        /** The Arduino Mega 2560 boards (16U2 CDC-ACM): Arduino and Arduino SA ids. */
        private val DEFAULT = listOf(0x2341 to 0x0010, 0x2341 to 0x0042, 0x2A03 to 0x0010, 0x2A03 to 0x0042)
            .associateWith { { d: UsbDevice -> CdcAcmSerialDriver(d) } }

        fun getDefaultProber() = UsbSerialProber(DEFAULT)
    }
}
