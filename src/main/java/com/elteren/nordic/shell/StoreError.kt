/*
 * IOException whose message is the notice, with canRefresh defaulting to true.
 */
package com.elteren.nordic.shell

import java.io.IOException

class StoreError(val notice: String, val canRefresh: Boolean = true) : IOException(notice)
