package com.drameto.desktop.ui

// Action that opens the Bluetooth settings.
private object OpenBluetoothSettingsAction :
    kotlin.jvm.functions.Function0<Unit> by ::openBluetoothSettings
