/*
 * Lists the three styles a key can take.
 */
package com.elteren.nordicui

enum class KeyStyle { LIGHT, ORANGE, DARK }
