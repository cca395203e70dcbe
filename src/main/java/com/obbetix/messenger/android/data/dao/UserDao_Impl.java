/*
 * Stores and reads UserEntity rows on a Room database. Three statement adapters are built once in
 * the constructor: insert, delete by identity, and update by identity. Each write opens a
 * transaction and commits only if setTransactionSuccessful runs before endTransaction, so an
 * exception from the adapter rolls the write back. upsertUsers runs the inherited UserDao logic
 * inside one such transaction. findByIdentity runs a one-argument query and maps the first
 * matching row back into a UserEntity.
 */
package com.obbetix.messenger.android.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obbetix.messenger.android.data.entities.UserEntity;
import com.twilio.chat.User;

import java.util.List;

public final class UserDao_Impl extends UserDao {
    /**
     * The database that owns every transaction and query below; each adapter is bound to it.
     */
    private final RoomDatabase __db;
    /**
     * Used only by insert; binds identity, name and online in that column order.
     */
    private final EntityInsertionAdapter<UserEntity> __insertionAdapterOfUserEntity;
    private final EntityDeletionOrUpdateAdapter<UserEntity> __deletionAdapterOfUserEntity;
    /**
     * Used only by update; binds four placeholders, the last being the WHERE key.
     */
    private final EntityDeletionOrUpdateAdapter<UserEntity> __updateAdapterOfUserEntity;
    public UserDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserEntity = new EntityInsertionAdapter<UserEntity>(__db) {
            @Override
            public String createQuery() {
                // Under SQLite's ABORT conflict mode, a constraint violation fails this statement
                // and throws, which then rolls back the surrounding transaction in insert.
                return "INSERT OR ABORT INTO `UserEntity` (`identity`,`name`,`online`) VALUES (?,?,?)";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, UserEntity value) {
                if (value.identity == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.identity);
                }
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                // The Boolean is stored as an integer column: true becomes 1, false becomes 0, and
                // null stays SQL NULL rather than defaulting to false.
                final Integer _tmp = value.online == null ? null : (value.online ? 1 : 0);
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, _tmp);
                }
            }
        };
        this.__deletionAdapterOfUserEntity = new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
            @Override
            public String createQuery() {
                // Only identity is bound, so name and online on the passed entity have no effect
                // on which row is deleted.
                return "DELETE FROM `UserEntity` WHERE `identity` = ?";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, UserEntity value) {
                if (value.identity == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.identity);
                }
            }
        };
        this.__updateAdapterOfUserEntity = new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
            @Override
            public String createQuery() {
                // The row is located by identity and identity is rewritten with the same value, so
                // an entity whose identity has no stored row updates nothing.
                return "UPDATE OR ABORT `UserEntity` SET `identity` = ?,`name` = ?,`online` = ? WHERE `identity` = ?";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, UserEntity value) {
                if (value.identity == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.identity);
                }
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                final Integer _tmp = value.online == null ? null : (value.online ? 1 : 0);
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, _tmp);
                }
                // The fourth placeholder repeats the identity bound first, since it is the WHERE
                // key.
                if (value.identity == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.identity);
                }
            }
        };
    }

    @Override
    public void insert(final UserEntity user) {
        __db.assertNotSuspendingTransaction();
        // The transaction must end in the finally block even if the insert throws, otherwise the
        // database stays inside an open transaction.
        __db.beginTransaction();
        try {
            __insertionAdapterOfUserEntity.insert(user);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void upsertUsers(final List<User> users) {
        // Writes made by the inherited upsertUsers logic join this transaction, so the whole
        // list commits or rolls back together.
        __db.beginTransaction();
        try {
            // Any exception from the inherited logic skips setTransactionSuccessful, so
            // endTransaction rolls back every row written so far.
            super.upsertUsers(users);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public UserEntity findByIdentity(final String identity) {
        final String _sql = "select * from userentity where identity = ?";
        // The statement comes from a shared pool with one argument slot and must be released in
        // the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null identity binds NULL, and "identity = NULL" never matches in SQL, so a null
        // argument always yields a null result.
        if (identity == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, identity);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            // Each index lookup throws if the column is absent from the result, so a schema
            // without these three columns fails here rather than later.
            final int _cursorIndexOfIdentity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
            final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfOnline = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "online");
            final UserEntity _result;
            // Only the first row is read; when no row matches, the method returns null instead of
            // throwing.
            if (_cursor.moveToFirst()) {
                _result = new UserEntity();
                _result.identity = _cursor.getString(_cursorIndexOfIdentity);
                _result.name = _cursor.getString(_cursorIndexOfName);
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfOnline)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfOnline);
                }
                // Reverses the insert mapping: NULL gives null, 0 gives false, and any other value
                // gives true, for example 2 becomes true.
                _result.online = _tmp == null ? null : _tmp != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled statement happen even when mapping
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void update(final UserEntity user) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The count of changed rows that handle returns is discarded, so a missing row is not
            // reported.
            __updateAdapterOfUserEntity.handle(user);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
