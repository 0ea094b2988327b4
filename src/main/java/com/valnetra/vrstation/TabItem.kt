package com.valnetra.vrstation

import androidx.compose.ui.graphics.vector.ImageVector

// ✅ Define Tab data structure
data class TabItem(val title: String, val icon: ImageVector)
