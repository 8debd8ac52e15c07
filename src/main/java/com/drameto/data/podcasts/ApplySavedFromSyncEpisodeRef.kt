/*
 * Bound reference to Podcasts.isEpisode, acting as a String-to-Boolean predicate.
 */
package com.drameto.data.podcasts

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ApplySavedFromSyncEpisodeRef(receiver: Podcasts) : FunctionReferenceImpl(1, receiver, Podcasts::class.java, "isEpisode", "isEpisode(Ljava/lang/String;)Z", 0), Function1<String, Boolean> {
    /**
     * Delegates to isEpisode on the receiver given at construction.
     */
    override fun invoke(p1: String) = (receiver as Podcasts).isEpisode(p1)
}
