/*
 * Holds one shared Compose color constant for the app's accent.
 */
package com.example

import androidx.compose.ui.graphics.Color

object Colors {
    val AccentGold = Color(0xFFFFD700)
}
