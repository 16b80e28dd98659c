/*
 * Mutable holder for a rider's name, goal and unit choice, all defaulted.
 */
package com.elteren.nordic.shell

class RiderDraft(var name: String = "", var goal: String = "", var imperial: Boolean = false)
