/*
 * Holds the session's timing limits in milliseconds and its size limits; JvmName fixes the
 * generated Java class name. MEMBER_TIMEOUT_MS works out to 10,000 / 2 * 9 = 45,000 ms, four and a
 * half HERE_MS periods.
 */
@file:JvmName("RoomSessionKt")

package com.drameto.data.together

internal const val TAG = "Together"

/**
 * Internal so collectHost can repeat sendState at this pace while the host's playback stays
 * unchanged.
 */
internal const val HEARTBEAT_MS = 2_000L
internal const val HOST_TIMEOUT_MS = 25_000L
/**
 * Sits 5,000 ms below HOST_TIMEOUT_MS.
 */
internal const val HOST_HINT_MS = 20_000L
internal const val MAX_CHAT = 100

/**
 * How far apart two clocks may sit and still be read as one.
 */
internal const val DRIFT_MS = 400L

/** Guest-side correction loop tick. */
internal const val SYNC_TICK_MS = 250L

/**
 * Below this the error is ignored, not chased.
 */
internal const val IN_STEP_MS = 25L

/** Largest speed nudge (±5%). */
internal const val MAX_NUDGE = 0.05f

/** Error at which the nudge reaches full [MAX_NUDGE]. */
internal const val NUDGE_FULL_MS = 120f

/** Settle delay. */
internal const val SETTLE_MS = 500L

/**
 * Grace after sending or applying a command: ignore every drift reading inside it.
 */
internal const val LOCAL_MS = 1_500L

/** Guest liveness rhythm. */
internal const val HERE_MS = 10_000L

/** After this long without a sign of life a member counts as gone. */
internal const val MEMBER_TIMEOUT_MS = HERE_MS / 2 * 9

/**
 * How long a missing key is retried after a transient state-read miss before a
 * notice is surfaced.
 */
internal const val KEY_GRACE_MS = 30_000L

/** Re-key interval. */
internal const val REKEY_MS = 600_000L

/** How long a request is waited on. */
internal const val REQUEST_TIMEOUT_MS = 30_000L

/** Quiet time after the last talk signal. */
internal const val TALK_QUIET_MS = 3_000L
