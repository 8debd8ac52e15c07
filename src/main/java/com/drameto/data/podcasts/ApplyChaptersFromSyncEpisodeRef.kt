/*
 * Bound reference to Podcasts.isEpisode, usable as a String-to-Boolean predicate.
 */
package com.drameto.data.podcasts

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ApplyChaptersFromSyncEpisodeRef(receiver: Podcasts) : FunctionReferenceImpl(1, receiver, Podcasts::class.java, "isEpisode", "isEpisode(Ljava/lang/String;)Z", 0), Function1<String, Boolean> {
    /**
     * Casts the stored receiver back to Podcasts first.
     */
    override fun invoke(p1: String) = (receiver as Podcasts).isEpisode(p1)
}
