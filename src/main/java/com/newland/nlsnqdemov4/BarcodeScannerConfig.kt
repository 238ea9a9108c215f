package com.newland.nlsnqdemov4

import android.content.Context
import android.content.Intent

/**
 * Sends the scanner service its settings as broadcasts (action and extra names in NlsConstants).
 */
class BarcodeScannerConfig(private val context: Context) {

    /** Point of sale: only the product symbologies are read. */
    fun applyPosSymbologies() = sendEnabled(NlsConstants.PRODUCT_SYMBOLOGIES)

    /** Every symbology the app knows is read again. */
    fun applyDefaultSymbologies() = sendEnabled(NlsConstants.CODE_TYPE_MAP.keys)

    /** Asks the scanner to go back to its own default settings. */
    fun restoreDefaults() {
        context.sendBroadcast(Intent(NlsConstants.ACTION_RESTORE_DEFAULTS))
    }

    private fun sendEnabled(ids: Set<Int>) {
        context.sendBroadcast(
            Intent(NlsConstants.ACTION_SCANNER_CONFIG)
                .putExtra(NlsConstants.EXTRA_ENABLED_SYMBOLOGIES, ids.toIntArray())
        )
    }
}
