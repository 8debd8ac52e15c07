/*
 * The two kinds of navigation chrome an AppLayout can carry.
 */
package com.drameto.ui

enum class NavChrome { DOCK, RAIL }
