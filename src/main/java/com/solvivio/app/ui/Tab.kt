package com.solvivio.app.ui

import androidx.compose.runtime.Composable

/** One entry in the tab navigation model. */
internal data class Tab(val route: String, val label: String, val icon: @Composable () -> Unit)
