/*
 * Runs a block in one transaction, committed only when the block returns without throwing;
 * otherwise endTransaction rolls it back.
 */
package info.obvobex.driverapp.data

import androidx.sqlite.db.SupportSQLiteDatabase

internal inline fun SupportSQLiteDatabase.transaction(block: SupportSQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        block()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
