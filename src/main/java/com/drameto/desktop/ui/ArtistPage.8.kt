package com.drameto.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
