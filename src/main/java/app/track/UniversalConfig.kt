package app.track

import android.content.Context

/** The tracker's configuration: the context the channels start with. */
class UniversalConfig(val context: Context)
