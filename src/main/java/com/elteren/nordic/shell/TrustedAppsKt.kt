/*
 * Holds the shell's and Tempo's package names used in trust checks.
 */
package com.elteren.nordic.shell

private const val SHELL_PACKAGE = "com.elteren.nordic.shell"

private const val TEMPO_PACKAGE = "com.elteren.nordic.tempo"
