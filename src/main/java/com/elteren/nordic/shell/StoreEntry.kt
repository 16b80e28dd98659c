/*
 * Immutable entry pairing an optional listing with detail text and an optional action.
 */
package com.elteren.nordic.shell

import nordic.core.Listing

class StoreEntry(val listing: Listing?, val detail: String, val action: String? = null)
