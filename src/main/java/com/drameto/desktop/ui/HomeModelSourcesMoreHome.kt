/*
 * Returns the extra home shelves from Pages.moreHome() as they come, with no filtering.
 */
package com.drameto.desktop.ui

import com.drameto.desktop.Pages

private suspend fun sourcesMoreHome(): List<Pages.Shelf> = Pages.moreHome()
