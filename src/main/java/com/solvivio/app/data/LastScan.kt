/*
 * Holds a scan id and finish time, null when JSON omits finished_utc.
 */
package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LastScan(
    val id: Int,
    @SerialName("finished_utc") val finishedUtc: Long? = null,
)
