/*
 * Stores Survey records in a SQLite table, one row per survey. insertSurvey writes a survey with
 * its booleans as 0/1 integers. getSummary reads every row back into counts and averages for a
 * SurveySummary. Each of these methods closes the database before returning. A schema version
 * change drops the table and recreates it, discarding all stored surveys.
 */
package com.newland.nlsnqdemov4

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SurveyDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "Surveys.db"
        /**
         * Raising this value makes onUpgrade drop and recreate the table, so existing surveys are
         * lost.
         */
        const val DATABASE_VERSION = 2
        const val TABLE_SURVEYS = "surveys"
        const val COLUMN_ID = "_id"
        const val COLUMN_CUSTOMER_ID = "customer_id"
        const val COLUMN_PROD_AVAIL = "prod_avail"
        const val COLUMN_MISSING_ITEMS = "missing_items"
        const val COLUMN_NPS = "nps"
        const val COLUMN_STORE_PRES = "store_pres"
        const val COLUMN_STAFF_REC = "staff_rec"
        const val COLUMN_STAFF_NAME = "staff_name"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // customer_id is the only NOT NULL column; missing_items and staff_name may be stored as
        // NULL.
        val createTable = "CREATE TABLE $TABLE_SURVEYS(" +
                "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "$COLUMN_CUSTOMER_ID TEXT NOT NULL," +
                "$COLUMN_PROD_AVAIL INTEGER," +
                "$COLUMN_MISSING_ITEMS TEXT," +
                "$COLUMN_NPS INTEGER," +
                "$COLUMN_STORE_PRES INTEGER," +
                "$COLUMN_STAFF_REC INTEGER," +
                "$COLUMN_STAFF_NAME TEXT)"
        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SURVEYS")
        onCreate(db)
    }

    fun insertSurvey(survey: Survey): Long {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_CUSTOMER_ID, survey.customerId)
            // Booleans are stored as 1 or 0; getSummary counts only rows whose value equals 1.
            put(COLUMN_PROD_AVAIL, if (survey.productAvailability) 1 else 0)
            put(COLUMN_MISSING_ITEMS, survey.missingItems)
            put(COLUMN_NPS, survey.nps)
            put(COLUMN_STORE_PRES, survey.storePresentation)
            put(COLUMN_STAFF_REC, if (survey.staffRecognition) 1 else 0)
            put(COLUMN_STAFF_NAME, survey.staffName)
        }
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        val id = db.insert(TABLE_SURVEYS, null, values)
        db.close()
        return id
    }

    fun getSummary(): SurveySummary {
        var totalSurveys = 0
        var availableCount = 0
        var npsSum = 0.0
        var presSum = 0.0
        var staffCount = 0

        val db = this.readableDatabase
        // The whole table is loaded and aggregated here row by row rather than in SQL.
        val cursor = db.rawQuery("SELECT * FROM $TABLE_SURVEYS", null)

        // On an empty table moveToFirst is false, so all totals stay zero.
        if (cursor.moveToFirst()) {
            do {
                totalSurveys++
                if (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROD_AVAIL)) == 1) availableCount++
                npsSum += cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NPS))
                presSum += cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STORE_PRES))
                if (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STAFF_REC)) == 1) staffCount++
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()

        // Averages divide by the row count, e.g. NPS values 9, 7 and 8 give 24 / 3 = 8.0; with no
        // rows they are 0.0 instead of dividing by zero. The yes counts are raw counts, not
        // percentages.
        return SurveySummary(
            totalSurveys = totalSurveys,
            productAvailabilityYesCount = availableCount,
            avgNps = if (totalSurveys > 0) npsSum / totalSurveys else 0.0,
            avgStorePresentation = if (totalSurveys > 0) presSum / totalSurveys else 0.0,
            staffRecognitionYesCount = staffCount
        )
    }
}
