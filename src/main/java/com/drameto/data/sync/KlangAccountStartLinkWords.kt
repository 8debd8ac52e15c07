/*
 * Runs this side of a device-linking exchange by polling the link's status and answering each step
 * in order: a commitment to a fresh nonce on CLAIMED, the nonce itself on NONCED, then the user's
 * decision on APPROVED. The loop's local variables carry state across polls: the first peer key
 * and ciphertext seen, the secret derived from them, the claimer's nonce, and flags showing which
 * steps this side has taken. A status may only move past a step this side has already sent, or the
 * link is treated as tampered. After approval the box is opened with the shared secret, and the
 * account's keyring is checked before the session is kept.
 */
package com.drameto.data.sync

import kotlinx.coroutines.delay

/**
 * Runs the linking exchange, emits the words once, and then waits for
 * [decision] before it keeps the linked session.
 *
 * @param a this side's public key, bound into the commitment and the words.
 */
internal suspend fun KlangAccount.startLinkWords(
    decision: LinkDecision,
    start: LinkStart,
    crypto: LinkCrypto,
    a: ByteArray,
    onWords: suspend (List<String>) -> Unit,
) {
    // Committed to at CLAIMED before the claimer's nonce is known, revealed at NONCED, and mixed
    // with the claimer's nonce into the words.
    val n = LinkCrypto.newNonce()
    var seen = LinkStatus.PENDING
    var snapshotA: ByteArray? = null
    var snapshotCt: ByteArray? = null
    var b: ByteArray? = null
    var shared: ByteArray? = null
    var claimerNonce: ByteArray? = null
    var committed = false
    var revealed = false
    var wordsEmitted = false
    var session: Session? = null
    var box: ByteArray? = null
    try {
        // Poll until the link is approved, answering each step once.
        while (true) {
            if (decision.rejected) throw LinkRejected()
            val poll =
                try {
                    // Passing the last status seen lets the server answer relative to it.
                    api.linkPoll(start.linkId, start.secret, seen)
                } catch (e: ApiError.Network) {
                    // Network failures are retried once a second until expiresAt and rethrown
                    // after it.
                    if (clock() >= start.expiresAt) throw e
                    delay(1000)
                    continue
                }
            val status = poll.status
            if (status == LinkStatus.EXPIRED) throw ApiError.Expired()
            if (status == LinkStatus.PENDING) {
                seen = status
                continue
            }

            val peerKey = poll.peerPublicKey ?: throw ApiError.Server(200)
            val ct = poll.kemCiphertext ?: throw LinkTampered()
            if (ct.size != LinkCrypto.KEM_CIPHERTEXT_BYTES) throw LinkTampered()
            // The first non-pending poll snapshots the peer key and ciphertext and derives the
            // secret once; every later poll must carry the same bytes.
            if (
                snapshotA == null ||
                    !snapshotA!!.contentEquals(peerKey) ||
                    !snapshotCt!!.contentEquals(ct)
            ) {
                if (snapshotA == null) {
                    snapshotA = peerKey.copyOf()
                    snapshotCt = ct.copyOf()
                    b = LinkCrypto.transcriptB(peerKey, ct)
                    val ss = crypto.decapsulate(ct)
                    shared =
                        try {
                            crypto.sharedV3(peerKey, ss, a, b)
                        } finally {
                            // The decapsulated secret is zeroed whether or not sharedV3 throws.
                            ss.fill(0)
                        }
                } else {
                    // The peer key and ciphertext must not change once seen.
                    throw LinkTampered()
                }
            }

            // A later status is only valid if this side already took the step before it.
            if (status >= LinkStatus.COMMITTED && !committed) throw LinkTampered()
            if (status >= LinkStatus.NONCED) {
                // The claimer nonce must be 16 bytes, is stored on first sight and must not change
                // afterwards.
                val rN = poll.claimerNonce ?: throw ApiError.Server(200)
                if (rN.size != LinkCrypto.NONCE_BYTES) throw ApiError.Server(200)
                if (claimerNonce == null) claimerNonce = rN.copyOf()
                else if (!claimerNonce.contentEquals(rN)) throw LinkTampered()
            }
            if (status >= LinkStatus.REVEALED && !revealed) throw LinkTampered()

            when (status) {
                LinkStatus.CLAIMED -> {
                    // The flag is set before the call so that a retried commit knows one was
                    // already attempted. On a retry, a Conflict is treated like a network error
                    // and the loop polls again, but on the first attempt it is rethrown.
                    val wasCommitted = committed
                    committed = true
                    try {
                        api.linkCommit(start.linkId, start.secret, LinkCrypto.commitment(a, b!!, n))
                    } catch (e: ApiError) {
                        if (
                            e !is ApiError.Network &&
                                !(wasCommitted && e is ApiError.Conflict)
                        ) throw e
                        if (clock() >= start.expiresAt) throw e
                        delay(1000)
                        continue
                    }
                }
                LinkStatus.NONCED -> {
                    // Same retry rule as the commit: a Conflict is tolerated only when a reveal
                    // was already attempted.
                    val wasRevealed = revealed
                    revealed = true
                    try {
                        api.linkReveal(start.linkId, start.secret, n)
                    } catch (e: ApiError) {
                        if (
                            e !is ApiError.Network &&
                                !(wasRevealed && e is ApiError.Conflict)
                        ) throw e
                        if (clock() >= start.expiresAt) throw e
                        delay(1000)
                        continue
                    }
                }
                else -> {}
            }

            // The words are derived and emitted once, on the first poll at NONCED or later, which
            // comes only after this side's reveal; wordsShown is set before the callback runs.
            if (status >= LinkStatus.NONCED && !wordsEmitted) {
                decision.wordsShown = true
                onWords(LinkCrypto.words(shared!!, a, b!!, n, claimerNonce!!))
                wordsEmitted = true
            }
            if (status == LinkStatus.APPROVED) {
                session = poll.session ?: throw ApiError.Server(200)
                box = poll.box ?: throw ApiError.Server(200)
                // The user's answer decides whether the session is kept.
                if (decision.answer.await()) break
                dropSession(session!!)
                throw LinkRejected()
            }
            seen = status
        }

        // With gen 0 no keyring is fetched and null is kept.
        val payload = LinkBox.open(shared!!, box!!)
        try {
            val ring =
                if (payload.gen == 0) null
                else {
                    // A nonzero gen requires the account's keyring, fetched with the new session,
                    // to open with the linked key, or the session is dropped.
                    val mine = api.keysMine(sessionTokens(session!!))
                    // The account's keyring must open with the linked library key.
                    if (Keyring.open(payload.libraryKey, payload.gen, mine.keyring) == null) {
                        dropSession(session!!)
                        throw AeadException("the account's keyring isn't the linked key's generation")
                    }
                    mine.keyring
                }
            keep(payload.email, session!!, payload.libraryKey, payload.gen, ring)
        } finally {
            // The library key is zeroed whether keep succeeds or throws.
            payload.libraryKey.fill(0)
        }
    } finally {
        // The shared secret is zeroed on every exit, including rejection, expiry and tampering.
        shared?.fill(0)
    }
}
