package com.drameto.data.sync

// rotate's tries argument defaults to 3 when omitted.
class KlangAccount : AuthTokens
