package com.drameto.data.addons

/** A resolve failure carrying its typed [AddonStreamError] reason. */
class AddonStreamException(val reason: AddonStreamError) : IllegalArgumentException(reason.description)
