package com.drameto.data.lyrics

import kotlinx.coroutines.Deferred

/** Take the source value of a started ask. */
private suspend fun awaitOutcome(answer: Deferred<Result<Lyrics>>): Result<Lyrics> = answer.await()
