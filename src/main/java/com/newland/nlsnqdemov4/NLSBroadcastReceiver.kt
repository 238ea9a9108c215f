package com.newland.nlsnqdemov4

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Turns each scanner result broadcast into NLSData and hands it to onScan. The time of receipt is
 * the scan's timestamp, which the screen uses to match a scan with its parsed data.
 */
class NLSBroadcastReceiver(private val onScan: (NLSData) -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != NlsConstants.ACTION_SCANNER_RESULT) return
        onScan(
            NLSData(
                barcode1 = intent.getStringExtra(NlsConstants.EXTRA_BARCODE1).orEmpty(),
                barcode2 = intent.getStringExtra(NlsConstants.EXTRA_BARCODE2).orEmpty(),
                // A missing id gives -1, which symbologyName shows as "Unknown (-1)".
                symbologyId = intent.getIntExtra(NlsConstants.EXTRA_SYMBOLOGY_ID, -1),
                rawBytes1 = intent.getByteArrayExtra(NlsConstants.EXTRA_BYTES1),
                rawBytes2 = intent.getByteArrayExtra(NlsConstants.EXTRA_BYTES2),
                scanState = intent.getStringExtra(NlsConstants.EXTRA_SCAN_STATE).orEmpty(),
                timestamp = System.currentTimeMillis()
            )
        )
    }
}
