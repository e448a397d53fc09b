/*
 * Stores device records as encrypted blobs in a single SQLite table, one blob per row, keyed by an
 * integer primary key. Every read goes through getData, which decrypts each row with the codec,
 * and every write encrypts a DatabaseData into the data column. Inserts go through add, which
 * first removes an earlier row with the same MAC. Opening the helper can trigger a one-time
 * migration that copies rows from an older plain-column table into the encrypted table. The data
 * methods are synchronized on the instance, but close is not, and any call after close fails on
 * the cleared database reference.
 */
package com.garmetra.airbox.service.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * strIV and strKey are handed unchanged to DatabaseCodec. The database is opened eagerly here, so
 * onCreate or onUpgrade runs during construction.
 */
class DatabaseManager(private val m_Context: Context, strIV: String?, strKey: String?) {

    private var m_dbCodec: DatabaseCodec? = null
    /**
     * Null only after close(). Every method dereferences it with !!, so a call after close throws
     * NullPointerException.
     */
    private var m_dbDev: SQLiteDatabase? = null

    init {
        // The codec must exist before the database is opened, because onUpgrade calls addOldDB,
        // which encrypts with m_dbCodec.
        m_dbCodec = DatabaseCodec(strIV, strKey)
        m_dbDev = DatabaseHelper(m_Context).writableDatabase
    }

    @Synchronized
    fun getData(): List<DatabaseData> {
        val dbData: MutableList<DatabaseData> = ArrayList()
        var cursor: Cursor? = null
        try {
            cursor = m_dbDev!!.query(
                TABLE_DEV_NAME,
                null,
                null,
                null,
                null,
                null,
                null
            )
            // On an empty table moveToFirst is false and count is 0, so the loop is skipped and an
            // empty list is returned.
            if (cursor!!.moveToFirst() || cursor.count > 0) {
                do {
                    // decrypt reads the row the cursor currently points at, so it must be called
                    // before moveToNext.
                    dbData.add(m_dbCodec!!.decrypt(cursor))
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            // a failed read returns the rows collected so far
        } finally {
            cursor?.close()
        }
        return dbData
    }

    @Synchronized
    fun insert(data: DatabaseData) {
        add(data)
    }

    @Synchronized
    private fun add(data: DatabaseData) {
        // The scan stops at the first case-insensitive MAC match. For stored MACs [A, b, C] and
        // data.mac "B", index 0 fails, index 1 matches and is deleted, then the loop breaks. A
        // second duplicate, if present, would remain. Stored rows whose MAC is null or one
        // character long never match.
        val lstDevs = getData()
        var nIndex = 0
        var n: Int
        if (lstDevs.size - 1 >= 0) {
            while (true) {
                var isSameMac = false
                val lstDev = lstDevs[nIndex]
                if (lstDev.mac != null && lstDev.mac!!.length > 1 && lstDev.mac.equals(data.mac, ignoreCase = true)) {
                    // delete re-reads and decrypts the whole table. That list is discarded here;
                    // lstDevs still holds the earlier snapshot.
                    delete(lstDev)
                    isSameMac = true
                }
                n = nIndex + 1
                if (isSameMac || n > lstDevs.size - 1) break
                nIndex = n
            }
        }
        // indexkey is not supplied, so SQLite assigns a fresh key. A replaced device therefore
        // gets a new nIdxKey rather than keeping the old one.
        val byCoded = m_dbCodec!!.encrypt(data)
        val values = ContentValues()
        values.put(TABLE_DEV_FIELD_DATA, byCoded)
        m_dbDev!!.insert(TABLE_DEV_NAME, null, values)
    }

    @Synchronized
    fun update(lstDevs: MutableList<DatabaseData>): List<DatabaseData> {
        // The table is emptied and each element is re-added in list order through add. Duplicate
        // MACs inside the list therefore collapse to the last one. For [X mac "m", Y mac "M"], X
        // is inserted, then Y finds X, deletes it and is inserted, leaving one row.
        deleteAll()
        if (lstDevs.size - 1 >= 0) {
            var nIndex = 0
            do {
                val n = nIndex + 1
                add(lstDevs[nIndex])
                if (n > lstDevs.size - 1) break
                nIndex = n
            } while (true)
        }
        // The caller's list is emptied. The returned list is a fresh decrypt with the newly
        // assigned index keys.
        lstDevs.clear()
        return getData()
    }

    /**
     * Re-encrypts the record and overwrites the row whose indexkey equals nIdxKey. If no row has
     * that key, nothing changes. The key is concatenated into the WHERE clause as a number.
     */
    @Synchronized
    fun update(database: DatabaseData) {
        val values = ContentValues()
        values.put(TABLE_DEV_FIELD_DATA, m_dbCodec!!.encrypt(database))
        m_dbDev!!.update(
            TABLE_DEV_NAME,
            values,
            TABLE_DEV_FIELD_INDEX_KEY + "=" + database.nIdxKey,
            null
        )
    }

    /**
     * Removes the row with this nIdxKey and returns the re-read table contents.
     */
    @Synchronized
    fun delete(data: DatabaseData): List<DatabaseData> {
        m_dbDev!!.delete(
            TABLE_DEV_NAME,
            TABLE_DEV_FIELD_INDEX_KEY + " = " + data.nIdxKey,
            null
        )
        return getData()
    }

    /**
     * Returns the number of rows removed.
     */
    @Synchronized
    fun deleteAll(): Int {
        return m_dbDev!!.delete(TABLE_DEV_NAME, null, null)
    }

    /**
     * Not synchronized and does not clear m_dbCodec. After this call every other method throws on
     * m_dbDev!!.
     */
    fun close() {
        m_dbDev!!.close()
        m_dbDev = null
    }

    /**
     * Opens DB_NAME at DB_VERSION. Because it is an inner class, it can reach the outer codec and
     * the migration helpers.
     */
    private inner class DatabaseHelper(context: Context?) : SQLiteOpenHelper(
        context, DB_NAME, null, DB_VERSION
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_CMD_CREATE_TABLE_DEV_DATA)
        }

        /**
         * Migration runs only when the old version is 3 or lower; an upgrade from 4 to 5 changes
         * nothing. The old rows are read before the old table is dropped, the new table is
         * created, and then qualifying rows are copied in.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (DB_OLD_VERSION_3 >= oldVersion) {
                val lstOldDevs: MutableList<DatabaseData> = ArrayList()
                getOldData(db, lstOldDevs)
                db.execSQL(SQL_CMD_DROP_TABLE)
                onCreate(db)
                if (lstOldDevs.size - 1 >= 0) {
                    var nIndex = 0
                    do {
                        // Rows with device type 100 are not carried over. The type here is already
                        // shifted by one in getOldData.
                        if (lstOldDevs[nIndex].nDeviceType != 100) {
                            addOldDB(db, lstOldDevs[nIndex])
                        }
                        nIndex++
                        if (nIndex > lstOldDevs.size - 1) break
                    } while (true)
                }
                lstOldDevs.clear()
            }
        }
    }

    /**
     * Writes to the db passed in rather than m_dbDev, since this runs inside onUpgrade while
     * m_dbDev is still being opened. A row is skipped if the MAC, username, password or model name
     * is empty, or if the type is 0. An old stored type of -1 becomes 0 after the +1 shift and is
     * skipped here.
     */
    private fun addOldDB(db: SQLiteDatabase, data: DatabaseData) {
        if (data.mac == null || data.mac!!.length == 0) return
        if (data.strUsername == null || data.strUsername!!.length == 0) return
        if (data.strPassword == null || data.strPassword!!.length == 0) return
        if (data.strModelName == null || data.strModelName!!.length == 0) return
        if (data.nDeviceType == 0) return
        // Math.random() is in [0,1), so 1000000 * r + 1 truncates to a value from 1 to 1000000.
        // For MAC "AA" and r = 0.5, the DUID becomes "AA500001".
        if (data.strDUID == null || data.strDUID!!.length == 0) data.strDUID =
            data.mac + (1000000 * Math.random() + 1).toInt()
        val bsOut = m_dbCodec!!.encrypt(data)
        val cvValue = ContentValues()
        cvValue.put(TABLE_DEV_FIELD_DATA, bsOut)
        db.insert(TABLE_DEV_NAME, null, cvValue)
    }

    /**
     * Maps each old column into a DatabaseData. A column lookup that returns -1 leaves that field
     * at its default. The old device_type is stored plus one, so an old 0 becomes 1.
     */
    private fun getOldData(db: SQLiteDatabase, lstDevs: MutableList<DatabaseData>) {
        var cursor: Cursor? = null
        try {
            cursor = db.query(
                DB_OLD_TABLE_DATA,  //Which table
                null,  //Which colume, null is all colume
                null,  //WHERE
                null,  //WHERE colume value
                null,  //GROUP BY
                null,  //HAVING
                null
            ) //ORDER BY

            //move to first
            if (cursor!!.moveToFirst() || cursor.count > 0) {
                //scan to last row
                do {
                    val dbData = DatabaseData()

                    var nClmIndex: Int
                    var strDUID: String?
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_DEVICE_ID)
                    dbData.strDUID = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_DEVICE_TYPE)
                    if (nClmIndex != -1) dbData.nDeviceType = cursor.getInt(nClmIndex) + 1
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_NAME)
                    if (nClmIndex != -1) dbData.strName = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_MAC)
                    if (nClmIndex != -1) dbData.mac = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_USERNAME)
                    if (nClmIndex != -1) dbData.strUsername = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_PASSWORD)
                    if (nClmIndex != -1) dbData.strPassword = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_WEB_MODEL_NAME)
                    if (nClmIndex != -1) dbData.strModelName = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_FW_UPGRADE_ALERT)
                    // A stored -1 here is read as 1. The push-register and default-password alerts
                    // below follow the same rule.
                    if (nClmIndex != -1) dbData.nFWUpgradeAlert =
                        if (cursor.getInt(nClmIndex) == -1) 1 else cursor.getInt(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_FW_VER)
                    if (nClmIndex != -1) dbData.strFWUpgradeVer = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_PUSH_REG)
                    if (nClmIndex != -1) dbData.nPushRegister =
                        if (cursor.getInt(nClmIndex) == -1) 1 else cursor.getInt(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_IP)
                    if (nClmIndex != -1) dbData.strIPAddr = cursor.getString(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_PORT)
                    // A port of -1 becomes 0, and further down a stream profile of -1 becomes 2.
                    // Any other value is copied as is.
                    if (nClmIndex != -1) dbData.nWebPort =
                        if (cursor.getInt(nClmIndex) == -1) 0 else cursor.getInt(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_DEFAULT_PASS_ALERT)
                    if (nClmIndex != -1) dbData.nDefaultPasswordAlert =
                        if (cursor.getInt(nClmIndex) == -1) 1 else cursor.getInt(nClmIndex)
                    nClmIndex = cursor.getColumnIndex(DB_OLD_TABLE_DATA_CAM_STREAM_PROFILE)
                    if (nClmIndex != -1) dbData.nICStreamProfile =
                        if (cursor.getInt(nClmIndex) == -1) 2 else cursor.getInt(nClmIndex)
                    nClmIndex =
                        cursor.getColumnIndex(DB_OLD_TABLE_DATA_SP_SCHEDULE_MON)
                    if (nClmIndex != -1) dbData.strSPScheduleMon = cursor.getString(nClmIndex)
                    nClmIndex =
                        cursor.getColumnIndex(DB_OLD_TABLE_DATA_SP_SCHEDULE)
                    if (nClmIndex != -1) dbData.strSPScheduleRules = cursor.getString(nClmIndex)
                    nClmIndex =
                        cursor.getColumnIndex(DB_OLD_TABLE_DATA_SP_METER_PRICE)
                    if (nClmIndex != -1) dbData.strSPMeterPrice = cursor.getString(nClmIndex)
                    // The data_other column is read into strDUID, and for type-100 rows it
                    // replaces the name.
                    strDUID = cursor.getString(
                        cursor.getColumnIndex(
                            DB_OLD_TABLE_DATA_DATA_OTHER
                        )
                    )
                    if (dbData.nDeviceType == 100) {
                        dbData.strName = strDUID
                    }
                    lstDevs.add(dbData)
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            // a failed read keeps the rows collected so far
        } finally {
            cursor?.close()
        }
    }

    companion object {
        /**
         * Opening a file created with a lower version number runs onUpgrade.
         */
        private const val DB_VERSION = 5
        private const val DB_OLD_VERSION_3 = 3
        private const val DB_NAME = "ELDBData.db"
        private const val TABLE_DEV_NAME = "ELDBTableDevice"
        private const val TABLE_DEV_FIELD_INDEX_KEY = "indexkey"
        private const val TABLE_DEV_FIELD_DATA = "data"
        private const val SQL_CMD_CREATE_TABLE_DEV_DATA = "create table " +
                TABLE_DEV_NAME +
                " (" +
                TABLE_DEV_FIELD_INDEX_KEY + " INTEGER PRIMARY KEY," +
                TABLE_DEV_FIELD_DATA + " BLOB" +
                ");"
        /**
         * Drops only the old plain-column table; the encrypted device table is not affected.
         */
        private const val SQL_CMD_DROP_TABLE = "DROP TABLE IF EXISTS ELDBDataTable"

        // old database
        private const val DB_OLD_TABLE_DATA = "ELDBDataTable"

        /* device UID*/
        private const val DB_OLD_TABLE_DATA_DEVICE_ID = "device_id"

        /* device type*/
        private const val DB_OLD_TABLE_DATA_DEVICE_TYPE = "device_type"

        /* device name*/
        private const val DB_OLD_TABLE_DATA_NAME = "name"

        /* device mac address*/
        private const val DB_OLD_TABLE_DATA_MAC = "mac"

        /* device web username*/
        private const val DB_OLD_TABLE_DATA_USERNAME = "username"

        /* device web password*/
        private const val DB_OLD_TABLE_DATA_PASSWORD = "password"

        /* Web model name*/
        private const val DB_OLD_TABLE_DATA_WEB_MODEL_NAME = "model_name"

        /* Web firmware upgrade alert*/
        private const val DB_OLD_TABLE_DATA_FW_UPGRADE_ALERT = "fw_upgrade_notify"

        /* Web firmware version*/
        private const val DB_OLD_TABLE_DATA_FW_VER = "fw_version"

        /* Web push register*/
        private const val DB_OLD_TABLE_DATA_PUSH_REG = "push_register"

        /* Web IP*/
        private const val DB_OLD_TABLE_DATA_IP = "lan_ip"

        /* Web port*/
        private const val DB_OLD_TABLE_DATA_PORT = "lan_port"

        /* Default password alert*/
        private const val DB_OLD_TABLE_DATA_DEFAULT_PASS_ALERT = "change_ps_notify"

        /* iCometCamera stream profile*/
        private const val DB_OLD_TABLE_DATA_CAM_STREAM_PROFILE = "pro_file"

        /* SmartPlug Schedule Mon*/
        private const val DB_OLD_TABLE_DATA_SP_SCHEDULE_MON = "schedule_mon"

        /* SmartPlug Schedule Rules*/
        private const val DB_OLD_TABLE_DATA_SP_SCHEDULE = "schedule_rules"

        /* SmartPlug Schedule Meter Price*/
        private const val DB_OLD_TABLE_DATA_SP_METER_PRICE = "meter_price"

        /* Other data*/
        private const val DB_OLD_TABLE_DATA_DATA_OTHER = "data_other"
    }
}
