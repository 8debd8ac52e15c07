/*
 * Each Automix scanner tier pairs a display label and summary with the number of threads it reads
 * songs with.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * How hard the Automix scanner works — how many threads it reads songs with. More is faster
 * but heats the phone and spends battery.
 */
@Serializable
enum class AutomixPerformance(val label: String, val summary: String, val threads: Int) {
    /**
     * threads is the last argument, and each summary restates it, so change both together.
     */
    EFFICIENT("Efficient", "1 thread · lowest heat and battery use · reading a song may take longer", 1),
    BALANCED("Balanced", "2 threads · reads both songs at once · the recommended balance", 2),
    PERFORMANCE("Performance", "4 threads · starts sooner and reads the most · warmer and uses more battery", 4),
    ;
}
