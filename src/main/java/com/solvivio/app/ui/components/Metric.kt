package com.solvivio.app.ui.components

import androidx.compose.ui.graphics.Color

/** One labelled figure in a [MetricGrid]; a null [tint] keeps the default text colour. */
data class Metric(val label: String, val value: String, val tint: Color? = null)
