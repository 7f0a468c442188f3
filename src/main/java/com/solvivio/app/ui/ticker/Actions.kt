package com.solvivio.app.ui.ticker

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Side effects started from the ticker screen. */
object Actions {
    /** Opens [url] in the system's viewer; a null url does nothing. */
    fun openUrl(ctx: Context, url: String?) {
        if (url == null) return
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
