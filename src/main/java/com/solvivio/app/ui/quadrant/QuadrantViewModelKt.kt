@file:JvmName("QuadrantViewModelKt")

package com.solvivio.app.ui.quadrant

/** Plot capacity. */
const val QUADRANT_COUNT = 25
