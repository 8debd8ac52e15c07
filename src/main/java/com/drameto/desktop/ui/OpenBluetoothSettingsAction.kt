package com.drameto.desktop.ui

// Action that opens the Bluetooth settings.
private object OpenBluetoothSettingsAction :
    () -> Unit by ::openBluetoothSettings
