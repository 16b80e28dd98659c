/*
 * Declares an exception with no message or cause of its own.
 */
package com.elteren.nordic.shell

internal class MonitorIdle : Exception()
