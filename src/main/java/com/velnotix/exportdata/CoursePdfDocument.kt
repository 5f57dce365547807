package com.velnotix.exportdata

import android.graphics.pdf.PdfRenderer

/**
 * An open renderer with its expiry time and its cleanup.
 */
internal data class CoursePdfDocument(
    val renderer: PdfRenderer,
    val expiresAt: Double,
    val cleanup: CoursePdfCleanup,
)
