// Stand-in for the usb-serial-for-android library (no registry here serves it): only the members
// that SerialLink calls, written from those calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A USB device with one or more serial ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
