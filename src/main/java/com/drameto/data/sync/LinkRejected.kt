package com.drameto.data.sync

/** Thrown when the check words were declared not to match on this device. */
class LinkRejected : Exception("the check words did not match on this device")
