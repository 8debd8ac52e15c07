/*
 * Splits a device list into the picker's card, this device's own row, and the reachable and
 * unreachable other devices.
 */
package com.drameto.data.connect

/** Which card goes where in the device picker. */
data class PickerLayout(
    /** The card: the device named elsewhere, else this device. */
    val card: ConnectDevice?,
    /** This device, on its own row when it is not the card. */
    val here: ConnectDevice?,
    /** Other reachable devices, apart from the card. */
    val reachable: List<ConnectDevice>,
    /** Other devices that are not reachable. */
    val notOpen: List<ConnectDevice>,
)

fun pickerLayout(devices: List<ConnectDevice>, elsewhere: ConnectDevice?): PickerLayout {
    val me = devices.firstOrNull { it.isThis }
    // With no other place named, or one missing from the list, the card falls back to this device.
    val other = if (elsewhere == null) me else devices.firstOrNull { it.id == elsewhere.id } ?: me
    /**
     * Example: A is this device, B is reachable and C is not. With elsewhere B, the card is B,
     * here is A, reachable is empty and notOpen is C. With elsewhere null, the card is A, here is
     * null and reachable is B.
     */
    return PickerLayout(
        card = other,
        here = me?.takeIf { it.id != other?.id },
        reachable = devices.filter { !it.isThis && it.reachable && it.id != other?.id },
        notOpen = devices.filter { !it.isThis && !it.reachable },
    )
}
