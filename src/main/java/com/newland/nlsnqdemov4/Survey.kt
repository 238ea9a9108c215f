/*
 * One customer survey response; insertSurvey ignores id, letting the database assign it.
 */
package com.newland.nlsnqdemov4

data class Survey(
    val id: Long = 0,
    val customerId: String,
    val productAvailability: Boolean,
    val missingItems: String?,
    val nps: Int,
    val storePresentation: Int,
    val staffRecognition: Boolean,
    val staffName: String?
)
