/*
 * Three profiles, from least to most demanding, each with a short label and a one-sentence
 * summary. As a serializable enum, a choice is stored by its constant name, so renaming a constant
 * breaks saved values.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * One decision behind a group of live-picture switches: how much of the screen and the hardware the
 * player actually keeps awake.
 */
@Serializable
enum class PerformanceProfile(val label: String, val summary: String) {
    BATTERY_SAVER(
        "Battery saver",
        "60 Hz screen, still player backgrounds and covers, no Canvas or animated covers, " +
            "plain lyrics, and Automix reading one song at a time",
    ),
    BALANCED("Balanced", "The screen at the phone's own rate, moving backgrounds, animated covers on Wi-Fi only"),
    PERFORMANCE("High performance", "The fastest refresh rate and everything moving, at the cost of battery"),
}
