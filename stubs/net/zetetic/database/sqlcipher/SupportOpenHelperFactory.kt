// Stand-in for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android): its native
// library only exists for Android devices, so on this host the database is a plain SQLite file
// opened through androidx.sqlite's framework helper. The passphrase is kept but not applied.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
