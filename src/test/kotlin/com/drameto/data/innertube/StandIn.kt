/*
 * Starts the catalogue stand-in (stubs/catalogue) once per test run on a free loopback port and
 * points the network layer at it through the klang.innertube.host setting.
 */
package com.drameto.data.innertube

import stubs.catalogue.CatalogueServer

/** The in-process YouTube Music stand-in the network tests talk to. */
object StandIn {
    val server: CatalogueServer by lazy {
        CatalogueServer.start(port = 0).also { System.setProperty(Innertube.HOST_PROPERTY, it.base) }
    }

    /** Makes sure the stand-in runs and the layer points at it. */
    fun start(): CatalogueServer = server.also { System.setProperty(Innertube.HOST_PROPERTY, it.base) }
}
