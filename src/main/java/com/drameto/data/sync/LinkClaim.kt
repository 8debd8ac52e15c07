package com.drameto.data.sync

/** A claimed link: the joining device's link id, name, signing key and public KEM key. */
class LinkClaim(val linkId: String, val deviceName: String, val publicKey: ByteArray, val kemPublicKey: ByteArray)
