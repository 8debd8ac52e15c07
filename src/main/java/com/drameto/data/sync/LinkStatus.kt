/*
 * Names the states a link can report.
 */
package com.drameto.data.sync

enum class LinkStatus { PENDING, CLAIMED, COMMITTED, NONCED, REVEALED, APPROVED, EXPIRED }
