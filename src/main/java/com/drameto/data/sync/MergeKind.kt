/*
 * Names the merge strategies a SyncAdapter can report; Mirror reports LATEST.
 */
package com.drameto.data.sync

enum class MergeKind {
    APPEND,
    LATEST,
}
