/*
 * Pairs this device with a desktop by a link code. The desktop's KEM public key is read first and
 * encapsulated to. The link is then claimed with a fresh ephemeral key, and a shared key is
 * derived from both exchanges, bound to two transcripts. Polling then pins the desktop's
 * commitment, sends this side's nonce at COMMITTED, and at REVEALED checks the desktop's nonce
 * against that commitment. Secret material is zeroed on every path that throws.
 */
package com.drameto.data.sync

/**
 * The account passes itself as the AuthTokens argument of every api call, and clock is read once
 * to fix the polling deadline.
 */
class KlangAccount(
    private val api: KlangApi,
    private val clock: () -> Long,
) : AuthTokens {

    /**
     * Claims a link by its code: exchanges keys with the desktop, then polls the link
     * until the desktop reveals a nonce that matches its commitment, and returns the
     * request with its confirmation words and the shared key.
     */
    suspend fun claimLink(code: String): LinkRequest {
        stored()
        val localEph = LinkCrypto()
        val kemPublicKey = api.linkPeek(this, code).kemPublicKey
        // A key of any other length ends the claim with LinkTampered before linkClaim is ever
        // called.
        if (kemPublicKey.size != 1158) throw LinkTampered()
        val encapsulation = LinkCrypto.encapsulate(kemPublicKey)
        val claim: LinkClaim
        val linkId: String
        val transcriptA: ByteArray
        val transcriptB: ByteArray
        val sharedSecret: ByteArray
        // If the claim, the echo check or the key derivation throws, the KEM secret is zeroed and
        // the original error is rethrown unchanged.
        try {
            claim = api.linkClaim(this, code, localEph.publicKey, encapsulation.ciphertext)
            linkId = claim.linkId
            // The server must echo the same KEM key it was given.
            if (!claim.kemPublicKey.contentEquals(kemPublicKey)) throw LinkTampered()
            val desktopEph = claim.publicKey
            transcriptA = LinkCrypto.transcriptA(desktopEph, kemPublicKey)
            transcriptB = LinkCrypto.transcriptB(localEph.publicKey, encapsulation.ciphertext)
            sharedSecret = localEph.sharedV3(desktopEph, encapsulation.secret, transcriptA, transcriptB)
        } catch (t: Throwable) {
            encapsulation.secret.fill(0)
            throw t
        }
        // The KEM secret is no longer needed once the shared key is derived.
        encapsulation.secret.fill(0)

        // The shared key is wiped on failure only; on success it is returned with the request.
        try {
            val np = LinkCrypto.newNonce()
            // The deadline is fixed once here, and the same value goes to every claimLinkLater
            // call in the loop.
            val deadline = clock() + 150_000L
            // The status last observed, the commitment first received, and whether the
            // nonce has been sent.
            var observed = LinkStatus.CLAIMED
            // A copy of the first commitment is kept, so later responses are compared against
            // bytes that no response object can alter.
            var cursor: ByteArray? = null
            var joinerNonceSent = false
            while (true) {
                val peer = try {
                    api.linkPeer(this, linkId, observed)
                } catch (t: ApiError.Network) {
                    // Network errors go through claimLinkLater, then polling resumes.
                    claimLinkLater(deadline, t)
                    continue
                }
                val status = peer.status
                when (status) {
                    LinkStatus.EXPIRED -> throw ApiError.Expired()
                    LinkStatus.APPROVED -> throw ApiError.Conflict("wrong_state")
                    else -> Unit
                }
                // Earlier statuses only update observed, which is sent back on the next linkPeer
                // call.
                if (status < LinkStatus.COMMITTED) {
                    observed = status
                    continue
                }
                // From COMMITTED on the commitment is required and must never change.
                val received = peer.commitment ?: throw ApiError.Server(200)
                if (cursor == null) cursor = received.copyOf() else if (!cursor.contentEquals(received)) throw LinkTampered()
                // From NONCED on the desktop can only have answered a nonce we sent.
                if (status >= LinkStatus.NONCED && !joinerNonceSent) throw LinkTampered()
                when (status) {
                    LinkStatus.COMMITTED -> {
                        // A conflict after an earlier send may be that nonce having
                        // arrived, so the next poll decides.
                        val sentBefore = joinerNonceSent
                        // The flag is set before the send, so if the reply is lost but the nonce
                        // arrived, a later NONCED status is still accepted.
                        joinerNonceSent = true
                        try { api.linkNonce(this, linkId, np) } catch (t: ApiError) {
                            // Network errors always retry. A Conflict retries only if the nonce
                            // was sent before: a Conflict on the first send is thrown, while one
                            // on a repeat send leads to another poll.
                            if (t !is ApiError.Network && (!sentBefore || t !is ApiError.Conflict)) throw t
                            claimLinkLater(deadline, t)
                            continue
                        }
                        observed = status
                    }
                    LinkStatus.REVEALED -> {
                        val desktopNonce = peer.nonce ?: throw ApiError.Server(200)
                        // The desktop nonce must be 16 bytes, and hashed with both transcripts it
                        // must equal the pinned commitment.
                        if (desktopNonce.size != 16 ||
                            !LinkCrypto.commitment(transcriptA, transcriptB, desktopNonce).contentEquals(cursor)
                        ) throw LinkTampered()
                        // On success sharedSecret is not wiped, and it passes to the caller inside
                        // the request.
                        return LinkRequest(
                            claim.linkId,
                            claim.deviceName,
                            LinkCrypto.words(sharedSecret, transcriptA, transcriptB, desktopNonce, np),
                            sharedSecret,
                        )
                    }
                    else -> observed = status
                }
            }
        } catch (t: Throwable) {
            // This runs for any throw, including LinkTampered and errors rethrown from
            // claimLinkLater, so the shared key never outlives a failed claim.
            sharedSecret.fill(0)
            throw t
        }
    }
}
