package com.solvivio.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Small label text. */
val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)

/** Numbers, with tabular figures so digits line up in columns. */
val numeric = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontFeatureSettings = "tnum")

/** Same as [numeric], bold. */
val numericBold = numeric.copy(fontWeight = FontWeight.Bold)
