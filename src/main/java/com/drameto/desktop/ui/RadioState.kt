/*
 * Immutable radio screen snapshot whose defaults give an empty, idle, error-free starting state.
 */
package com.drameto.desktop.ui

import com.drameto.data.radio.Radio

data class RadioState(
    val stations: List<Radio.Station> = emptyList(),
    val tag: String? = null,
    val query: String = "",
    val loading: Boolean = false,
    val error: Boolean = false,
)
