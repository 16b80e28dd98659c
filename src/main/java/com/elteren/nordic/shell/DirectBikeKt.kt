/*
 * Picks out the FitPro device among attached USB devices by vendor and product id; DirectBike uses
 * candidate, and fitProDevice wraps it for callers that only ask whether one is present.
 */
@file:JvmName("DirectBikeKt")

package com.elteren.nordic.shell

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

// The attached FitPro device, or null when there is none or USB can't be queried.
fun fitProDevice(context: Context): UsbDevice? =
    try {
        (context.getSystemService(Context.USB_SERVICE) as? UsbManager)?.candidate()
    } catch (e: RuntimeException) {
        null
    }

/**
 * Two matching devices yield null, just like none.
 */
internal fun UsbManager.candidate(): UsbDevice? =
    deviceList.values.singleOrNull { isFitProDevice(it.vendorId, it.productId) }

fun isFitProDevice(vendor: Int, product: Int): Boolean =
    vendor == 8508 && product == 2
