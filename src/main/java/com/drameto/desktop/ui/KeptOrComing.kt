/*
 * The part of a download selection that is on this PC or on its way: done, queued or downloading.
 */
package com.drameto.desktop.ui

import com.drameto.data.download.DownloadSelection

/** Ids of the selection's wanted songs that are downloaded or being downloaded. */
fun keptOrComing(selection: DownloadSelection): Set<String> = selection.complete + selection.active
