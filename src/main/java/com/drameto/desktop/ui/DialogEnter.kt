package com.drameto.desktop.ui

/** The dialog's confirm action, invoked when Return is pressed. */
class DialogEnter { var action: (() -> Unit)? = null }
