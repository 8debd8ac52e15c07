/*
 * Bound reference to Podcasts.isEpisode, callable as a one-argument String-to-Boolean function.
 */
package com.drameto.data.podcasts

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ApplyProgressFromSyncEpisodeRef(receiver: Podcasts) : FunctionReferenceImpl(1, receiver, Podcasts::class.java, "isEpisode", "isEpisode(Ljava/lang/String;)Z", 0), Function1<String, Boolean> {
    /**
     * Casts the stored receiver to Podcasts, then delegates.
     */
    override fun invoke(p1: String) = (receiver as Podcasts).isEpisode(p1)
}
