/*
 * Pairs a written document's uri with the one scope allowed to share it.
 */
package com.velnotix.exportdata

import android.net.Uri

internal data class SavedExport(val scope: String, val uri: Uri)
