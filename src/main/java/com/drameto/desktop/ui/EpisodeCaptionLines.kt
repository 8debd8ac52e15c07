package com.drameto.desktop.ui

import com.drameto.data.lyrics.LyricLine
import com.drameto.data.lyrics.YouTubeCaptions

// A chosen caption track, fetched as timed lines.
internal suspend fun episodeCaptionLines(
    choice: YouTubeCaptions.Choice,
): List<LyricLine> = YouTubeCaptions.lines(choice)
