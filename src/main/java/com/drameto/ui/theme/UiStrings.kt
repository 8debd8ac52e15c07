package com.drameto.ui.theme

import androidx.compose.runtime.Composable

/**
 * UI metinleri için ortak giriş noktası.
 *
 * - [tr] fonksiyonu şu an metni olduğu gibi döndürür.
 */
@Composable
fun tr(text: String): String = text
