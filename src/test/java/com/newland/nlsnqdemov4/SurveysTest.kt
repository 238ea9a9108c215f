/*
 * Checks the survey flow. An ID scan on Surveys fills in the customer, and the form refuses to
 * submit until both yes/no questions are answered. A submission is saved by SurveyDbHelper and
 * summed on Results, and Restart clears the form. The last test calls submitSurvey and
 * loadResultsSummary directly, without the screen.
 */
package com.newland.nlsnqdemov4

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SurveysTest {
    @get:Rule
    val device = Device()

    @Before
    fun start() = device.start()

    /**
     * The passport's number stands for the customer on the form.
     */
    private fun customerId() = device.shows("ZE184226B")

    @Test
    fun surveyFromAnIdScanIsSubmittedAndSummed() {
        device.tap("Surveys")
        device.scan(769, PASSPORT)
        device.waitFor("ZE184226B")

        // Both yes/no questions must be answered.
        device.radio(1)
        device.tap("Submit")
        assertEquals("Please answer all yes/no questions", ShadowToast.getTextOfLatestToast())
        // Nothing has been saved yet.
        assertEquals(0, SurveyDbHelper(device.app).getSummary().totalSurveys)

        // Radios: 1 Yes, 2 No (found everything); 3 Yes, 4 No (team member).
        device.radio(4)
        device.tap("Submit")
        // Saving happens off the main thread, and the toast marks it as done.
        device.waitUntil("the survey to be saved") { ShadowToast.getTextOfLatestToast() == "Survey Submitted" }
        val summary = SurveyDbHelper(device.app).getSummary()
        // One survey with product found (Yes), NPS 5.0 and presentation 3.0 as the form left them,
        // and the team member not recognised (No).
        assertEquals(SurveySummary(1, 1, 5.0, 3.0, 0), summary)
        // The form is cleared for the next customer.
        assertTrue(!customerId() && !device.shows("Submit"))

        device.tap("Results")
        device.waitFor("Total Surveys Submitted")
        // Results shows the same numbers: availability 1 of 1, NPS out of 10, presentation out of
        // 5 and recognition 0 of 1.
        assertTrue(device.shows("100.0% (1 / 1)") && device.shows("5.0 / 10.0") && device.shows("3.0 / 5.0") && device.shows("0.0% (0 / 1)"))
    }

    @Test
    fun restartClearsTheForm() {
        device.tap("Surveys")
        device.scan(769, PASSPORT)
        device.waitFor("ZE184226B")
        device.tap("Restart")
        assertTrue(!customerId() && !device.shows("Submit"))
    }

    @Test
    fun publicHelpersSubmitAndLoadTheSummary() = runBlocking {
        val db = SurveyDbHelper(device.app)
        var reset = false
        submitSurvey(device.app, { reset = true }, db, Survey(customerId = "A1", productAvailability = true,
            missingItems = null, nps = 9, storePresentation = 4, staffRecognition = true, staffName = "Sam"))
        submitSurvey(device.app, {}, db, Survey(customerId = "B2", productAvailability = false,
            missingItems = "milk", nps = 6, storePresentation = 2, staffRecognition = false, staffName = null))
        // The reset callback runs after a successful submit.
        assertTrue(reset)
        val summary = mutableStateOf(SurveySummary(0, 0, 0.0, 0.0, 0))
        loadResultsSummary(device.app, summary)
        // Two surveys, one with the product available, NPS (9 + 6) / 2 = 7.5, presentation (4 + 2)
        // / 2 = 3.0, and one with the staff recognised.
        assertEquals(SurveySummary(2, 1, 7.5, 3.0, 1), summary.value)
    }
}
