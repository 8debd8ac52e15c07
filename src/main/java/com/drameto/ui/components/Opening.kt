package com.drameto.ui.components

/**
 * In-memory flag: true once the opening sequence has played. Not persisted, so a fresh process starts with false.
 */
object Opening { var played = false }
