/*
 * Exercises DatabaseManager against Robolectric's SQLite files. The first test inserts, reads,
 * updates and deletes device rows, opens the same database file directly to check that the stored
 * blobs don't contain the DUID text, and checks that an insert whose MAC differs only in case
 * replaces the existing row. The second test writes an old-layout ELDBDataTable marked as version
 * 3 before the manager opens the file, then checks which rows the manager carries over.
 */
package com.garmetra.airbox.service.db

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each DUID is derived from its MAC, so a row read back can be matched to its input: AA:02
     * gives duid-AA:02.
     */
    private fun device(mac: String, name: String) = DatabaseData().apply {
        this.mac = mac
        strName = name
        strDUID = "duid-$mac"
    }

    @Test
    fun storesDevicesEncryptedThenUpdatesAndDeletesThem() {
        val db = DatabaseManager(context, IV, KEY)
        db.insert(device("AA:01", "Kitchen"))
        db.insert(device("AA:02", "Office"))
        val rows = db.getData()
        assertEquals(listOf("Kitchen", "Office"), rows.map { it.strName })
        // Opening ELDBData.db directly skips the manager's decryption, so if a blob read as text
        // still contained duid-, the data column would be held as plain text.
        context.openOrCreateDatabase("ELDBData.db", Context.MODE_PRIVATE, null).use { raw ->
            raw.rawQuery("select data from ELDBTableDevice", null).use { cursor ->
                while (cursor.moveToNext()) assertFalse(String(cursor.getBlob(0)).contains("duid-"))
            }
        }

        // rows[1] is Office and rows[0] is Kitchen, by the order asserted above, so afterwards
        // only the renamed Office row should remain, with its DUID unchanged.
        db.update(rows[1].apply { strName = "Study" })
        db.delete(rows[0])
        assertEquals(listOf("duid-AA:02" to "Study"), db.getData().map { it.strDUID to it.strName })

        // a device whose MAC is already stored (any case) replaces that row
        db.insert(device("aa:02", "Hall"))
        assertEquals(listOf("Hall"), db.getData().map { it.strName })
        db.close()
    }

    @Test
    fun migrationFromTheOldTableKeepsEachDeviceId() {
        context.openOrCreateDatabase("ELDBData.db", Context.MODE_PRIVATE, null).apply {
            execSQL("create table ELDBDataTable (device_id text, device_type integer, name text, mac text, " +
                    "username text, password text, model_name text, data_other text)")
            for ((id, type) in listOf("DUID-1" to 0, "DUID-2" to 1, "DUID-3" to 99)) {
                execSQL("insert into ELDBDataTable values (?, ?, ?, ?, 'admin', 'pw', 'AirBox', '')",
                    arrayOf(id, type, "box $id", "mac-$id"))
            }
            // Marks the file as schema version 3, so the manager opening it next finds an older
            // database with the old table already filled.
            version = 3
            close()
        }
        val db = DatabaseManager(context, IV, KEY)
        val rows = db.getData()
        db.close()
        // type 99 rows are not devices and are not carried over
        assertEquals(listOf("DUID-1", "DUID-2"), rows.map { it.strDUID })
        assertEquals(listOf("mac-DUID-1", "mac-DUID-2"), rows.map { it.mac })
    }

    companion object {
        /**
         * Every DatabaseManager built here gets the same IV and key, so each test decrypts with
         * the pair it encrypted with.
         */
        const val IV = "0123456789abcdef"
        const val KEY = "fedcba9876543210"
    }
}
