/*
 * Exception carrying the short error code that callers turn into results.
 */
package com.elteren.nordic.sdk

class WireFailure(val code: String) : Exception(code)
