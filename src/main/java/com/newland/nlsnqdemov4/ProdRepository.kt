package com.newland.nlsnqdemov4

import org.json.JSONArray

// ─────────────────────────────────────────────────────────────────
// JSON helper
// ─────────────────────────────────────────────────────────────────

private fun JSONArray.toStringList(): List<String> =
    (0 until length()).map { optString(it) }
