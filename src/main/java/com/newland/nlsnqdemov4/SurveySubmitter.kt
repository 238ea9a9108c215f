/*
 * Saves a survey on the IO dispatcher, then shows a confirmation toast and calls the reset
 * callback.
 */
package com.newland.nlsnqdemov4

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitSurvey(
    context: Context,
    onReset: () -> Unit,
    dbHelper: SurveyDbHelper,
    survey: Survey
) {
    // Insert survey on IO thread
    withContext(Dispatchers.IO) {
        dbHelper.insertSurvey(survey)
    }
    // Reached only if the insert returns without throwing, and runs back on the caller's
    // dispatcher.
    Toast.makeText(context, "Survey Submitted!", Toast.LENGTH_SHORT).show()
    onReset()
}
