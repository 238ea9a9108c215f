package com.newland.nlsnqdemov4

/**
 * Totals of every saved survey, built by SurveyDbHelper.getSummary and shown by the Results
 * section. The counts are of "yes" answers; both averages are 0.0 when nothing is saved.
 */
data class SurveySummary(
    val totalSurveys: Int,
    val productAvailabilityYesCount: Int,
    val avgNps: Double,
    val avgStorePresentation: Double,
    val staffRecognitionYesCount: Int
)
