/*
 * Holds one tab's title text and its Compose vector icon.
 */
package com.valnetra.vrstation

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val title: String, val icon: ImageVector)
