/*
 * Two values, HIDE and QUIT; nothing in this file acts on them.
 */
package com.drameto.desktop

enum class CloseAction { HIDE, QUIT }
