package com.drameto.ui.components

// Artwork motion shared between the places that animate artwork: a time source
// and an amount source, both read lazily.
class ArtworkMotion(
    val time: () -> Float,
    val amount: () -> Float,
)
