/*
 * Loads the survey summary from a new SurveyDbHelper into a Compose state, so its readers
 * recompose.
 */
package com.newland.nlsnqdemov4

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadResultsSummary(context: Context, summary: MutableState<SurveySummary>) {
    val dbHelper = SurveyDbHelper(context)
    summary.value = dbHelper.getSummary()
}
