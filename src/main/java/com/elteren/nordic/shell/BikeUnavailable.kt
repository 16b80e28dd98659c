/*
 * Lists the reasons the bike cannot be reached, each carrying its status text.
 */
package com.elteren.nordic.shell

enum class BikeUnavailable(val message: String) { ABSENT("Waiting for bike sensors"), PERMISSION("Allow USB access to connect the bike"), BUSY("Bike sensors in use"), UNSUPPORTED("Bike sensors not supported") }
