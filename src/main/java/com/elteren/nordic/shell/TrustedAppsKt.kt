/*
 * Holds the shell's and Tempo's package names used in trust checks.
 */
package com.elteren.nordic.shell

internal const val SHELL_PACKAGE = "com.elteren.nordic.shell"

internal const val TEMPO_PACKAGE = "com.elteren.nordic.tempo"
