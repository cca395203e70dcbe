/*
 * Reads and writes rows of the MessageEntity table through the shared RoomDatabase handle. The
 * constructor builds statement adapters once, and later writes reuse them, binding each entity
 * field to a numbered SQL parameter. Single-row lookups turn the first matching cursor row into a
 * MessageEntity, or return null when nothing matches. The two reads that also need the author,
 * getChatKitMessage and observeMessages, work in three steps. They first collect the distinct
 * authorIdentity values from the cursor, fill them in with one batched IN query through loadUsers,
 * then rewind the cursor and pair each message with its ChatKitUser. Both queries run inside one
 * transaction, so they read the same database state.
 */
package com.obbetix.messenger.android.data.dao;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obbetix.messenger.android.data.DataFieldConverters;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.UserEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitUser;
import com.obbetix.messenger.android.data.entities.relations.MessageWithUser;
import com.twilio.chat.Message;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl extends MessageDao {
  // The one database handle every statement, cursor and transaction in this class goes through. It
  // is set once by the constructor.
  private final RoomDatabase __db;

  // Writes whole MessageEntity rows. Because the statement says OR ABORT, a constraint conflict
  // makes the insert throw instead of replacing or skipping the existing row.
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  private final EntityDeletionOrUpdateAdapter<MessageEntity> __deletionAdapterOfMessageEntity;

  private final EntityDeletionOrUpdateAdapter<MessageEntity> __updateAdapterOfMessageEntity;

  // Builds the adapters up front so each write only binds values into an already-known SQL string.
  // The passed database must be the one the table lives in.
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the parameter numbers used in bind below: guid is 1, sid 2,
        // authorIdentity 3, date 4, index 5, placeholderId 6, channelGuid 7 and body 8. Reordering
        // one side without the other would store values in the wrong columns.
        return "INSERT OR ABORT INTO `MessageEntity` (`guid`,`sid`,`authorIdentity`,`date`,`index`,`placeholderId`,`channelGuid`,`body`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        // SQLite parameters are numbered from 1. Each nullable field is bound as SQL NULL when it
        // is null, because bindString and bindLong need a value.
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
        if (value.sid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sid);
        }
        if (value.authorIdentity == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.authorIdentity);
        }
        // The date goes through DataFieldConverters.toLong before binding. A null Long from that
        // call is stored as NULL, not as 0.
        final Long _tmp = DataFieldConverters.toLong(value.date);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // The index field is a boxed number that can be null. It is unboxed into bindLong only
        // after the null check, which avoids a NullPointerException.
        if (value.index == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.index);
        }
        if (value.placeholderId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.placeholderId);
        }
        if (value.channelGuid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.channelGuid);
        }
        if (value.body == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.body);
        }
      }
    };
    this.__deletionAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MessageEntity` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
      }
    };
    // Overwrites all eight columns of the row whose guid equals the entity's guid. An entity whose
    // guid matches no row changes nothing and raises no error.
    this.__updateAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // guid appears both in SET and in WHERE with the same value, so this statement cannot move
        // a row to a new guid. A null guid gives WHERE guid = NULL, which in SQL matches no row.
        return "UPDATE OR ABORT `MessageEntity` SET `guid` = ?,`sid` = ?,`authorIdentity` = ?,`date` = ?,`index` = ?,`placeholderId` = ?,`channelGuid` = ?,`body` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
        if (value.sid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.sid);
        }
        if (value.authorIdentity == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.authorIdentity);
        }
        final Long _tmp = DataFieldConverters.toLong(value.date);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.index == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.index);
        }
        if (value.placeholderId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.placeholderId);
        }
        if (value.channelGuid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.channelGuid);
        }
        if (value.body == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.body);
        }
        // Parameter 9 feeds the WHERE clause. It must carry the same guid that parameter 1 writes,
        // so the row is found by its current key.
        if (value.guid == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.guid);
        }
      }
    };
  }

  // Fills the map in place. Keys are author identities and values start as null. On return, each
  // key found in UserEntity holds a new ChatKitUser, and keys with no matching row keep their null
  // value. Callers read the users back from the same map, so they must not replace it while this
  // runs.
  private void loadUsers(final ArrayMap<String, ChatKitUser> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // An empty key set returns at once. This avoids building an IN () query with no placeholders.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Splits oversized requests so no single query binds more than
    // RoomDatabase.MAX_BIND_PARAMETER_CNT parameters. With a limit of N and 2N+5 keys, the loop
    // makes three recursive calls, with N, N and 5 keys.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ChatKitUser> _tmpInnerMap = new ArrayMap<String, ChatKitUser>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Keys are copied in ArrayMap index order with null values. The recursive call then fills
        // that chunk just as it would a small map.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadUsers(_tmpInnerMap);
          // Copies the chunk's results back into the caller's map. Every key is already present
          // there, so the size stays the same and found users overwrite their null placeholders.
          _map.putAll((java.util.Map<String, ChatKitUser>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ChatKitUser>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Handles the last partial chunk. It runs only when the key count is not an exact multiple
      // of the limit.
      if(_tmpIndex > 0) {
        loadUsers(_tmpInnerMap);
        _map.putAll((java.util.Map<String, ChatKitUser>) _tmpInnerMap);
      }
      // Returning here stops the outer call from also running one oversized query over all keys.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only the three columns a ChatKitUser holds are selected. The IN list gets one placeholder
    // per key, so 3 keys give IN (?,?,?).
    _stringBuilder.append("SELECT `identity`,`name`,`online` FROM `UserEntity` WHERE `identity` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the number of placeholders appended above, or the acquired
    // query would have unbound or missing slots.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds keys in key-set iteration order. A null key becomes NULL, and IN never matches NULL,
    // so that entry's value stays null.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "identity");
      // If the result has no identity column, rows cannot be matched to keys. The method then
      // returns and leaves every value null; the finally block still closes the cursor.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndex(_cursor, "identity");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndex(_cursor, "online");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          // Rows are stored only for identities that were asked for. If two rows share an
          // identity, the later row replaces the earlier ChatKitUser.
          if (_map.containsKey(_tmpKey)) {
            final ChatKitUser _item_1 = new ChatKitUser();
            if (_cursorIndexOfIdentity != -1) {
              _item_1.identity = _cursor.getString(_cursorIndexOfIdentity);
            }
            if (_cursorIndexOfName != -1) {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursorIndexOfOnline != -1) {
              final Integer _tmp;
              if (_cursor.isNull(_cursorIndexOfOnline)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getInt(_cursorIndexOfOnline);
              }
              // online is stored as an integer. NULL maps to null, 0 to false and any other value,
              // such as 1, to true.
              _item_1.online = _tmp == null ? null : _tmp != 0;
            }
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      // Closing in finally runs on the early return above and on any exception raised while
      // reading.
      _cursor.close();
    }
  }

  // Returns the first message whose placeholderId matches, with its author attached, or null when
  // no row matches. The returned ChatKitMessage can still carry a null user when the author has no
  // UserEntity row.
  @Override
  public ChatKitMessage getChatKitMessage(final String placeholderId) {
    // SQLite table names are case-insensitive, so messageentity reads the MessageEntity table
    // written by the adapters.
    final String _sql = "select * from messageentity where placeholderId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (placeholderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, placeholderId);
    }
    // The message read and loadUsers both run between __db.beginTransaction() and the __db.endTransaction() in the outer
    // finally. __db.setTransactionSuccessful() is reached only when neither one threw.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // getColumnIndexOrThrow fails fast if a column is missing, whereas loadUsers tolerates
        // missing columns. The message columns are required for building an entity.
        final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
        final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
        final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "authorIdentity");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
        final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
        final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
        final ArrayMap<String, ChatKitUser> _collectionUser = new ArrayMap<String, ChatKitUser>();
        // This first pass walks every matching row, not only the first. That way the users map
        // covers all authors before any row is turned into a result.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfAuthorIdentity)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfAuthorIdentity);
            _collectionUser.put(_tmpKey, null);
          }
        }
        // Position -1 is before the first row. Without this rewind, the later moveToFirst would
        // still work, but the cursor would be left past its end between the two passes.
        _cursor.moveToPosition(-1);
        // Runs its user query inside the transaction opened above. Messages and users are
        // therefore read from the same committed state.
        loadUsers(_collectionUser);
        final ChatKitMessage _result;
        if(_cursor.moveToFirst()) {
          final MessageEntity _tmpMessageEntity;
          // A MessageEntity is built unless all eight columns are NULL. A row with even one
          // non-null column, such as only a body, still yields an entity.
          if (! (_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfAuthorIdentity) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIndex) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfChannelGuid) && _cursor.isNull(_cursorIndexOfBody))) {
            _tmpMessageEntity = new MessageEntity();
            _tmpMessageEntity.guid = _cursor.getString(_cursorIndexOfGuid);
            _tmpMessageEntity.sid = _cursor.getString(_cursorIndexOfSid);
            _tmpMessageEntity.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
            final Long _tmp;
            // The date is read as a Long only when the column is not NULL. This keeps a missing
            // date as null instead of turning it into 0 before toDate converts it.
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpMessageEntity.date = DataFieldConverters.toDate(_tmp);
            if (_cursor.isNull(_cursorIndexOfIndex)) {
              _tmpMessageEntity.index = null;
            } else {
              _tmpMessageEntity.index = _cursor.getLong(_cursorIndexOfIndex);
            }
            _tmpMessageEntity.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
            _tmpMessageEntity.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
            _tmpMessageEntity.body = _cursor.getString(_cursorIndexOfBody);
          } else  {
            _tmpMessageEntity = null;
          }
          final ChatKitUser _tmpUser;
          final String _tmpKey_1;
          if (_cursor.isNull(_cursorIndexOfAuthorIdentity)) {
            _tmpKey_1 = null;
          } else {
            _tmpKey_1 = _cursor.getString(_cursorIndexOfAuthorIdentity);
          }
          if (_tmpKey_1 != null) {
            // Looks the author up in the map that loadUsers filled. An identity with no UserEntity
            // row gives a null user here.
            _tmpUser = _collectionUser.get(_tmpKey_1);
          } else {
            _tmpUser = null;
          }
          _result = new ChatKitMessage();
          _result.messageEntity = _tmpMessageEntity;
          _result.user = _tmpUser;
        } else {
          _result = null;
        }
        // Marks the transaction successful just before returning. The outer finally then commits,
        // and the inner finally closes the cursor and returns the statement to its pool.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the message with the smallest non-negative index in the channel, or null when the
  // channel has none.
  @Override
  public MessageEntity getOldestMessage(final String channelGuid) {
    // The subquery skips negative indices. For a channel with indices -1, 3 and 7 it picks 3. The
    // outer channelGuid filter is needed because the same index can exist in other channels. If no
    // index is 0 or above, min gives NULL, `index` = NULL matches nothing, and the result is null.
    final String _sql = "select * from messageentity where `index`=(select min(`index`) from messageentity where channelGuid = ? and `index` >= 0) and channelGuid = ?";
    // Both placeholders take the same channelGuid, one for the subquery and one for the outer
    // filter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (channelGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelGuid);
    }
    _argIndex = 2;
    if (channelGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelGuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "authorIdentity");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final MessageEntity _result;
      // If several rows in the channel share the chosen index, only the first row the cursor
      // returns is used.
      if(_cursor.moveToFirst()) {
        _result = new MessageEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _result.date = DataFieldConverters.toDate(_tmp);
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getLong(_cursorIndexOfIndex);
        }
        _result.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        _result.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
        _result.body = _cursor.getString(_cursorIndexOfBody);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks a message up by guid and returns the first matching row, or null. A null guid is bound
  // as NULL and never matches, so it always yields null.
  @Override
  public MessageEntity getMessageEntity(final String guid) {
    final String _sql = "select * from messageentity where guid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, guid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "authorIdentity");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final MessageEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MessageEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _result.date = DataFieldConverters.toDate(_tmp);
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getLong(_cursorIndexOfIndex);
        }
        _result.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        _result.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
        _result.body = _cursor.getString(_cursorIndexOfBody);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the same placeholderId query as getChatKitMessage, but returns the bare entity without
  // its author and without the __db.beginTransaction()/__db.endTransaction() pair.
  @Override
  public MessageEntity getMessageByPlaceholderId(final String placeholderId) {
    final String _sql = "select * from messageentity where placeholderId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (placeholderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, placeholderId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "authorIdentity");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final MessageEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MessageEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _result.date = DataFieldConverters.toDate(_tmp);
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getLong(_cursorIndexOfIndex);
        }
        _result.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        _result.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
        _result.body = _cursor.getString(_cursorIndexOfBody);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks a message up by sid, with the same single-row and null behaviour as the guid lookup.
  // Only the first row is returned if several rows share a sid.
  @Override
  public MessageEntity findMessageBySid(final String sid) {
    final String _sql = "select * from messageentity where sid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "authorIdentity");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final MessageEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MessageEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _result.date = DataFieldConverters.toDate(_tmp);
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getLong(_cursorIndexOfIndex);
        }
        _result.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        _result.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
        _result.body = _cursor.getString(_cursorIndexOfBody);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the channel's messages with their authors, and emits again whenever the tables change.
  // Each emission is a fresh list built by the Callable below.
  @Override
  public Flowable<List<ChatKitMessage>> observeMessages(final String channelGuid) {
    // Rows are ordered by index and then by date, so messages with equal or NULL indices fall back
    // to date order.
    final String _sql = "select * from messageentity where channelGuid = ? order by `index`, date";
    // The statement is bound once here and reused by every run of the Callable. For that reason it
    // is released only in finalize, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (channelGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelGuid);
    }
    // The array lists the tables to watch. A change to UserEntity, such as a user going online,
    // re-runs the query even when no message changed, so authors in the list stay current.
    return RxRoom.createFlowable(__db, true, new String[]{"UserEntity","messageentity"}, new Callable<List<ChatKitMessage>>() {
      @Override
      public List<ChatKitMessage> call() throws Exception {
        // Each run opens its own transaction, so the message query and the user query in loadUsers
        // see the same data.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
            final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
            final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "authorIdentity");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
            final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
            final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
            final ArrayMap<String, ChatKitUser> _collectionUser = new ArrayMap<String, ChatKitUser>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfAuthorIdentity)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfAuthorIdentity);
                _collectionUser.put(_tmpKey, null);
              }
            }
            _cursor.moveToPosition(-1);
            loadUsers(_collectionUser);
            // The list is sized to the row count, because the loop below adds exactly one
            // ChatKitMessage per cursor row.
            final List<ChatKitMessage> _result = new ArrayList<ChatKitMessage>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final ChatKitMessage _item;
              final MessageEntity _tmpMessageEntity;
              // As in getChatKitMessage, the entity is null only when every message column is
              // NULL. The row still produces a ChatKitMessage, so the list length always equals
              // the row count.
              if (! (_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfAuthorIdentity) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIndex) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfChannelGuid) && _cursor.isNull(_cursorIndexOfBody))) {
                _tmpMessageEntity = new MessageEntity();
                _tmpMessageEntity.guid = _cursor.getString(_cursorIndexOfGuid);
                _tmpMessageEntity.sid = _cursor.getString(_cursorIndexOfSid);
                _tmpMessageEntity.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                _tmpMessageEntity.date = DataFieldConverters.toDate(_tmp);
                if (_cursor.isNull(_cursorIndexOfIndex)) {
                  _tmpMessageEntity.index = null;
                } else {
                  _tmpMessageEntity.index = _cursor.getLong(_cursorIndexOfIndex);
                }
                _tmpMessageEntity.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
                _tmpMessageEntity.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
                _tmpMessageEntity.body = _cursor.getString(_cursorIndexOfBody);
              } else  {
                _tmpMessageEntity = null;
              }
              final ChatKitUser _tmpUser;
              final String _tmpKey_1;
              if (_cursor.isNull(_cursorIndexOfAuthorIdentity)) {
                _tmpKey_1 = null;
              } else {
                _tmpKey_1 = _cursor.getString(_cursorIndexOfAuthorIdentity);
              }
              if (_tmpKey_1 != null) {
                _tmpUser = _collectionUser.get(_tmpKey_1);
              } else {
                _tmpUser = null;
              }
              _item = new ChatKitMessage();
              _item.messageEntity = _tmpMessageEntity;
              _item.user = _tmpUser;
              _result.add(_item);
            }
            // Only a run that read every row marks the transaction successful. An exception skips
            // this line, and endTransaction then rolls back.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // The cursor is closed on every run, but the statement stays acquired so the next
            // table change can run it again.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The shared statement goes back to its pool when the Callable object is finalized, which
      // happens after the Flowable no longer holds it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the message with the largest index in the channel, or null when the channel has no
  // indexed rows.
  @Override
  public MessageEntity getLastMessage(final String channelGuid) {
    // Unlike getOldestMessage, there is no index >= 0 filter here. For indices -1, 3 and 7 the
    // result is the row with index 7, and a channel whose only index is -1 returns that row.
    final String _sql = "select * from messageentity where `index`=(select max(`index`) from messageentity where channelGuid = ?) and channelGuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (channelGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelGuid);
    }
    // The second placeholder repeats channelGuid for the outer filter, because the same maximum
    // index may occur in other channels.
    _argIndex = 2;
    if (channelGuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, channelGuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "authorIdentity");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final MessageEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MessageEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _result.date = DataFieldConverters.toDate(_tmp);
        if (_cursor.isNull(_cursorIndexOfIndex)) {
          _result.index = null;
        } else {
          _result.index = _cursor.getLong(_cursorIndexOfIndex);
        }
        _result.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        _result.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
        _result.body = _cursor.getString(_cursorIndexOfBody);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every write that super.saveMessages makes falls between __db.beginTransaction() and __db.endTransaction(). __db.setTransactionSuccessful() is
  // reached only when it returns without throwing.
  @Override
  public void saveMessages(final List<Message> messages) {
    __db.beginTransaction();
    try {
      super.saveMessages(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All entities go through one adapter call. An aborting conflict on any of them throws before
  // __db.setTransactionSuccessful() is reached.
  @Override
  public void insertMessageEntities(final MessageEntity... messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessageEntity.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Applies the full-row update to each entity in turn inside one transaction. If any update
  // throws, for example on an aborting conflict, none of the earlier updates in the call are kept.
  @Override
  public void updateMessages(final MessageEntity... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the update statement once per entity. Entities whose guid
      // matches no row are skipped silently.
      __updateAdapterOfMessageEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
