package com.drameto.data.covers

/** An artist's signature image. */
data class ArtistSignature(
    val imageUrl: String,
    /** Width ÷ height of the image. */
    val aspect: Float,
    val svgUrl: String? = null,
)
