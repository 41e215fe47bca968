/*
 * Reads and writes rows of the catalystLocalStorage table in the RKStorage SQLite database through
 * one SQLiteDatabase connection. init opens the connection and every method shares it until
 * close(). Each accessor catches any exception, logs it and returns a fallback: null, false or an
 * empty list. As a result, a caller cannot tell a missing key from a failed query.
 */
package com.normetix

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * AsyncStorageHelper - 直接访问SQLite数据库来获取AsyncStorage的数据
 * 这是一个独立的工具类，可以在任何地方调用
 */
class AsyncStorageHelper(context: Context) {

    companion object {
        private const val TAG = "AsyncStorageHelper"
        /**
         * openOrCreateDatabase creates an empty database if none exists under this name. The table
         * lookup then throws, and the methods return their fallbacks.
         */
        private const val DATABASE_NAME = "RKStorage"
        private const val TABLE_NAME = "catalystLocalStorage"
        private const val KEY_COLUMN = "key"
        private const val VALUE_COLUMN = "value"
    }

    private val database: SQLiteDatabase

    init {
        val appContext = context.applicationContext
        // Opened from the application context; the context passed in is not kept after init.
        database = appContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null)
    }

    /**
     * 获取指定键的值
     * @param key 要获取值的键
     * @return 对应的值，如果不存在则返回null
     */
    fun getValue(key: String?): String? {
        // A null key returns null without running a query.
        if (key == null) return null

        return try {
            // The key is bound as a ? argument, never concatenated into the SQL.
            val cursor = database.query(
                TABLE_NAME,
                arrayOf(VALUE_COLUMN),
                "$KEY_COLUMN = ?",
                arrayOf(key),
                null,
                null,
                null
            )

            // use closes the cursor on every return path, and only the first matching row is read.
            cursor.use { c ->
                if (c.moveToFirst()) {
                    val columnIndex = c.getColumnIndex(VALUE_COLUMN)
                    if (columnIndex != -1) {
                        c.getString(columnIndex)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting value for key: $key", e)
            null
        }
    }

    /**
     * 获取所有键值对
     * @return 所有的键值对列表
     */
    fun getAllItems(): List<KeyValuePair> {
        return try {
            val cursor = database.query(
                TABLE_NAME,
                arrayOf(KEY_COLUMN, VALUE_COLUMN),
                null,
                null,
                null,
                null,
                null
            )

            cursor.use { c ->
                val items = mutableListOf<KeyValuePair>()
                if (c.moveToFirst()) {
                    do {
                        // Column indexes are looked up for each row; a row is skipped only when
                        // either column is absent from the cursor.
                        val keyIndex = c.getColumnIndex(KEY_COLUMN)
                        val valueIndex = c.getColumnIndex(VALUE_COLUMN)

                        if (keyIndex != -1 && valueIndex != -1) {
                            val key = c.getString(keyIndex)
                            val value = c.getString(valueIndex)
                            // A null key or value makes !! throw. The outer catch then drops the
                            // rows gathered so far and returns an empty list.
                            items.add(KeyValuePair(key!!, value!!))
                        }
                    } while (c.moveToNext())
                }
                items
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting all items", e)
            emptyList()
        }
    }

    /**
     * 设置键值对
     * @param key 键
     * @param value 值
     * @return 是否设置成功
     */
    fun setValue(key: String?, value: String?): Boolean {
        // A null key or value returns false without touching the database.
        if (key == null || value == null) return false

        return try {
            // With INSERT OR REPLACE, SQLite deletes a row that conflicts on a unique constraint
            // and inserts the new one. Key and value are bound parameters.
            val query = "INSERT OR REPLACE INTO $TABLE_NAME ('$KEY_COLUMN', '$VALUE_COLUMN') VALUES (?, ?)"
            database.execSQL(query, arrayOf(key, value))
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error setting value for key: $key", e)
            false
        }
    }

    /**
     * 删除指定键的值
     * @param key 要删除的键
     * @return 是否删除成功
     */
    fun removeValue(key: String?): Boolean {
        if (key == null) return false

        return try {
            val rowsAffected = database.delete(
                TABLE_NAME,
                "$KEY_COLUMN = ?",
                arrayOf(key)
            )
            // Deleting a key that is not present returns false, the same result as an error.
            rowsAffected > 0
        } catch (e: Exception) {
            Log.e(TAG, "Error removing value for key: $key", e)
            false
        }
    }

    /**
     * 关闭数据库连接
     */
    fun close() {
        // The isOpen guard makes repeated close calls do nothing. Nothing reopens the database
        // afterwards, so later calls fall into their catch blocks.
        if (database.isOpen) {
            database.close()
        }
    }

    /**
     * 键值对数据类
     */
    data class KeyValuePair(val key: String, val value: String)
}
