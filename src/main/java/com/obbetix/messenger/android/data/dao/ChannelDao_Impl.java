/*
 * Stores and reads chat channels, their attributes and their members in a Room database. Plain
 * inserts, updates and deletes go through adapters built once in the constructor; each adapter
 * binds an entity's fields into one fixed SQL statement. Methods whose logic lives in the parent
 * class run inside a single transaction, so all of their steps commit or roll back together.
 * Queries map cursor columns back onto entities. Each ChatKitChannel read makes two passes over
 * the channel rows: the first collects channel guids, private helpers then batch-load last
 * messages, attributes and members with their users, and the second pass assembles each result.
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
import com.obbetix.messenger.android.data.entities.ChannelAttribute;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.MemberEntity;
import com.obbetix.messenger.android.data.entities.MessageEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitMessage;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitUser;
import com.obbetix.messenger.android.data.entities.relations.ChannelWithMembers;
import com.obbetix.messenger.android.data.entities.relations.ChannelWithMembersAndAttributes;
import com.obbetix.messenger.android.data.entities.relations.MemberWithUser;
import com.twilio.chat.Attributes;
import com.twilio.chat.Member;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Every method works through the one database handle held below. The unchecked-warning suppression
 * covers the raw Map casts that the relation helpers pass to putAll.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChannelDao_Impl extends ChannelDao {
  // Every statement, query, transaction and change notification in this class goes through this
  // handle, so all writes here share its transaction state on the calling thread.
  private final RoomDatabase __db;

  // The insertion adapters use INSERT OR ABORT, so a constraint conflict throws. The caller's
  // transaction then ends without being marked successful, and SQLite rolls back the whole batch
  // rather than keeping the rows inserted before the conflict.
  private final EntityInsertionAdapter<ChannelEntity> __insertionAdapterOfChannelEntity;

  private final EntityInsertionAdapter<ChannelAttribute> __insertionAdapterOfChannelAttribute;

  private final EntityInsertionAdapter<MemberEntity> __insertionAdapterOfMemberEntity;

  // The deletion adapters bind only the entity's guid, so every other field of the object passed
  // in is ignored when choosing the row to delete.
  private final EntityDeletionOrUpdateAdapter<ChannelEntity> __deletionAdapterOfChannelEntity;

  private final EntityDeletionOrUpdateAdapter<ChannelAttribute> __deletionAdapterOfChannelAttribute;

  private final EntityDeletionOrUpdateAdapter<MemberEntity> __deletionAdapterOfMemberEntity;

  // The update adapters rewrite every column, guid included, of the row whose guid equals the
  // entity's own guid. The guid column therefore keeps its value, and an entity whose guid is not
  // stored changes nothing.
  private final EntityDeletionOrUpdateAdapter<ChannelEntity> __updateAdapterOfChannelEntity;

  private final EntityDeletionOrUpdateAdapter<ChannelAttribute> __updateAdapterOfChannelAttribute;

  private final EntityDeletionOrUpdateAdapter<MemberEntity> __updateAdapterOfMemberEntity;

  // Only builds the nine adapters, each pairing an SQL string with a bind routine; no SQL runs
  // until a DAO method hands an entity to one of them.
  public ChannelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelEntity = new EntityInsertionAdapter<ChannelEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices 1 to 6 used in bind below, so adding or
        // reordering a column means changing both places together.
        return "INSERT OR ABORT INTO `ChannelEntity` (`guid`,`sid`,`lastModifiedDate`,`placeholderId`,`createdDate`,`unconsumedMessageCount`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelEntity value) {
        // Every field is bound through a null check. A null Java field becomes SQL NULL instead of
        // being passed to bindString.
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
        // Dates are turned into a Long by DataFieldConverters before binding. If the converter
        // returns null, the column is stored as NULL.
        final Long _tmp = DataFieldConverters.toLong(value.lastModifiedDate);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.placeholderId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.placeholderId);
        }
        final Long _tmp_1 = DataFieldConverters.toLong(value.createdDate);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // The count is a boxed Long, so an unknown count is stored as NULL rather than as 0.
        // Readers can therefore tell "never set" apart from zero.
        if (value.unconsumedMessageCount == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.unconsumedMessageCount);
        }
      }
    };
    this.__insertionAdapterOfChannelAttribute = new EntityInsertionAdapter<ChannelAttribute>(__db) {
      @Override
      public String createQuery() {
        // Indices 1 to 4 in bind below follow this column order: guid, name, value, channelGuid.
        return "INSERT OR ABORT INTO `ChannelAttribute` (`guid`,`name`,`value`,`channelGuid`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelAttribute value) {
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
        if (value.channelGuid == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.channelGuid);
        }
      }
    };
    this.__insertionAdapterOfMemberEntity = new EntityInsertionAdapter<MemberEntity>(__db) {
      @Override
      public String createQuery() {
        // Indices 1 to 6 in bind below follow this column order. channelGuid is bound last and
        // ties the member to its channel row.
        return "INSERT OR ABORT INTO `MemberEntity` (`guid`,`sid`,`identity`,`lastConsumedDate`,`lastConsumedMessageIndex`,`channelGuid`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemberEntity value) {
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
        if (value.identity == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.identity);
        }
        // lastConsumedDate is converted the same way as the channel dates; a null conversion
        // result binds NULL at index 4.
        final Long _tmp = DataFieldConverters.toLong(value.lastConsumedDate);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.lastConsumedMessageIndex == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.lastConsumedMessageIndex);
        }
        if (value.channelGuid == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.channelGuid);
        }
      }
    };
    this.__deletionAdapterOfChannelEntity = new EntityDeletionOrUpdateAdapter<ChannelEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes by guid alone, whatever the rest of the passed channel holds.
        return "DELETE FROM `ChannelEntity` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelEntity value) {
        // A null guid binds NULL. In SQL, guid = NULL is never true, so deleting an entity without
        // a guid removes no row and raises no error.
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
      }
    };
    this.__deletionAdapterOfChannelAttribute = new EntityDeletionOrUpdateAdapter<ChannelAttribute>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ChannelAttribute` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelAttribute value) {
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
      }
    };
    this.__deletionAdapterOfMemberEntity = new EntityDeletionOrUpdateAdapter<MemberEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `MemberEntity` WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemberEntity value) {
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
      }
    };
    this.__updateAdapterOfChannelEntity = new EntityDeletionOrUpdateAdapter<ChannelEntity>(__db) {
      @Override
      public String createQuery() {
        // Six SET parameters plus one WHERE parameter; bind fills index 7 with the same guid as
        // index 1.
        return "UPDATE OR ABORT `ChannelEntity` SET `guid` = ?,`sid` = ?,`lastModifiedDate` = ?,`placeholderId` = ?,`createdDate` = ?,`unconsumedMessageCount` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelEntity value) {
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
        final Long _tmp = DataFieldConverters.toLong(value.lastModifiedDate);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.placeholderId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.placeholderId);
        }
        final Long _tmp_1 = DataFieldConverters.toLong(value.createdDate);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        if (value.unconsumedMessageCount == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.unconsumedMessageCount);
        }
        // This second guid binding selects the row to update. With a null guid the WHERE clause
        // matches nothing, and the update changes no row.
        if (value.guid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.guid);
        }
      }
    };
    this.__updateAdapterOfChannelAttribute = new EntityDeletionOrUpdateAdapter<ChannelAttribute>(__db) {
      @Override
      public String createQuery() {
        // Index 5 repeats the guid for the WHERE clause; indices 1 to 4 mirror the insert column
        // order.
        return "UPDATE OR ABORT `ChannelAttribute` SET `guid` = ?,`name` = ?,`value` = ?,`channelGuid` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelAttribute value) {
        if (value.guid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.guid);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
        if (value.channelGuid == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.channelGuid);
        }
        // Finds the target attribute by its own guid; a guid not present in the table updates
        // nothing.
        if (value.guid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.guid);
        }
      }
    };
    this.__updateAdapterOfMemberEntity = new EntityDeletionOrUpdateAdapter<MemberEntity>(__db) {
      @Override
      public String createQuery() {
        // Seven parameters: the six member columns, then the guid again for the WHERE clause.
        return "UPDATE OR ABORT `MemberEntity` SET `guid` = ?,`sid` = ?,`identity` = ?,`lastConsumedDate` = ?,`lastConsumedMessageIndex` = ?,`channelGuid` = ? WHERE `guid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemberEntity value) {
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
        if (value.identity == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.identity);
        }
        final Long _tmp = DataFieldConverters.toLong(value.lastConsumedDate);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.lastConsumedMessageIndex == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.lastConsumedMessageIndex);
        }
        if (value.channelGuid == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.channelGuid);
        }
        // The WHERE guid is taken from the same field as the SET guid, so this update cannot move
        // a member to a different guid.
        if (value.guid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.guid);
        }
      }
    };
  }

  // Runs the parent's logic inside one transaction. setTransactionSuccessful is reached only if
  // that logic returns normally; if it throws, endTransaction in the finally block rolls back
  // every write it made. Adapter calls made inside it open nested transactions that join this
  // outer one.
  @Override
  public void clearUnconsumedCount(final String channelGuid) {
    __db.beginTransaction();
    try {
      super.clearUnconsumedCount(channelGuid);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes made by the parent's attribute update commit as a unit. An exception part way through
  // leaves the stored attributes as they were before the call.
  @Override
  public void updateAttributes(final ChannelEntity channel, final Attributes attributes) {
    __db.beginTransaction();
    try {
      super.updateAttributes(channel, attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Makes the parent's attribute sync atomic, so other readers never see a half-synced attribute
  // set for the channel.
  @Override
  public void syncAttributes(final ChannelEntity channel, final Map<String, String> newAttributes) {
    __db.beginTransaction();
    try {
      super.syncAttributes(channel, newAttributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Wraps the parent's member sync for the channel identified by sid in one transaction. A failure
  // rolls back every member row it touched.
  @Override
  public void syncMembers(final String sid, final List<Member> members) {
    __db.beginTransaction();
    try {
      super.syncMembers(sid, members);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The result is captured before the transaction is marked successful. If commit-time bookkeeping
  // in endTransaction throws, the value is never returned.
  @Override
  public boolean mergeMembers(final ChannelEntity channel, final List<Member> members) {
    __db.beginTransaction();
    try {
      boolean _result = super.mergeMembers(channel, members);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The parent's count write runs in its own transaction, so it commits or rolls back as one step.
  @Override
  public void setUnconsumedMessageCount(final String sid, final Long unconsumedMessageCount) {
    __db.beginTransaction();
    try {
      super.setUnconsumedMessageCount(sid, unconsumedMessageCount);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // assertNotSuspendingTransaction rejects a call made from inside a coroutine-style suspending
  // transaction on this database. Unlike the parent-logic wrappers, this method writes through the
  // adapter directly.
  @Override
  public void updateAttribute(final ChannelAttribute attribute) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows. That number is dropped here, so updating an
      // attribute whose guid is not stored completes silently.
      __updateAdapterOfChannelAttribute.handle(attribute);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All passed channels are updated in one transaction. If one update aborts on a constraint, none
  // of the others are kept; an empty array commits nothing.
  @Override
  public void updateChannel(final ChannelEntity... channelEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and executes the shared update statement once per element, in array
      // order.
      __updateAdapterOfChannelEntity.handleMultiple(channelEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the member row whose guid matches memberEntity.guid; all six columns are overwritten
  // from the object.
  @Override
  public void updateMember(final MemberEntity memberEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMemberEntity.handle(memberEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Consumption changes made by the parent for this member commit together or not at all.
  @Override
  public void updateConsumption(final Member member) {
    __db.beginTransaction();
    try {
      super.updateConsumption(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rows the parent writes while adding the member commit as one transaction.
  @Override
  public void addMember(final Member member) {
    __db.beginTransaction();
    try {
      super.addMember(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Lookup and creation run in one transaction, so the read that decides whether a channel exists
  // and any insert made for it are not split by another writer on this database. The returned
  // channel is built before commit.
  @Override
  public ChatKitChannel getOrCreateChannel(final List<String> members, final Map<String, String> attributes) {
    __db.beginTransaction();
    try {
      ChatKitChannel _result = super.getOrCreateChannel(members, attributes);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by the attribute's guid only; an attribute whose guid is not stored leaves the table
  // unchanged.
  @Override
  public void deleteAttribute(final ChannelAttribute attribute) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelAttribute.handle(attribute);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes only the ChannelEntity row whose guid matches. This method issues no statements
  // against the attribute or member tables.
  @Override
  public void deleteChannel(final ChannelEntity channel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelEntity.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Builds one DELETE with a placeholder per sid, for example sids a and b give NOT IN (?,?) with
  // a bound at index 1 and b at index 2.
  @Override
  public void deleteAllExcept(final List<String> channelSids) {
    // Channels without a sid are still being created and stay, even when the list is empty.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM `ChannelEntity` WHERE `sid` IS NOT NULL AND `sid` NOT IN (");
    StringUtil.appendPlaceholders(_stringBuilder, channelSids.size());
    _stringBuilder.append(")");
    __db.assertNotSuspendingTransaction();
    // The statement is compiled and bound before the transaction opens; only the execution below
    // runs inside it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (String _item : channelSids) {
      _stmt.bindString(_argIndex++, _item);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of deleted rows, which this method does not use.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The deleted sids are handed to the parent inside a transaction opened here.
  @Override
  public void deleteChannels(final List<String> deletedChannelSids) {
    __db.beginTransaction();
    try {
      // All deletions the parent performs for these sids commit together, or none do.
      super.deleteChannels(deletedChannelSids);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMember(final MemberEntity memberEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMemberEntity.handle(memberEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Whatever rows the parent removes or rewrites for this member commit as one unit.
  @Override
  public void removeMember(final Member member) {
    __db.beginTransaction();
    try {
      super.removeMember(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every attribute whose channelGuid equals the argument, in the order SQLite returns
  // them, since the query has no ORDER BY. With no match the result is an empty list, never null.
  @Override
  public List<ChannelAttribute> getAttributes(final String channelGuid) {
    final String _sql = "select * from channelattribute where channelGuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null argument binds NULL. channelGuid = NULL matches no row, so the result is then an
    // empty list.
    if (channelGuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, channelGuid);
    }
    __db.assertNotSuspendingTransaction();
    // A plain read with no transaction: the false flag asks for no in-memory copy, and the cursor
    // is read once.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails fast if the table lacks a mapped column. The finally block
      // still closes the cursor and releases the statement in that case.
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      // The list is sized from the row count up front, so adding the rows never forces it to grow.
      final List<ChannelAttribute> _result = new ArrayList<ChannelAttribute>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChannelAttribute _item;
        _item = new ChannelAttribute();
        _item.guid = _cursor.getString(_cursorIndexOfGuid);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.value = _cursor.getString(_cursorIndexOfValue);
        _item.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor first and then releasing the statement returns the pooled
      // RoomSQLiteQuery for reuse; the statement must not be touched after release.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the channel whose guid matches, or null when none does.
  @Override
  public ChannelEntity getChannelByGuid(final String guid) {
    final String _sql = "select * from channelentity where guid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (guid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, guid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
      final ChannelEntity _result;
      // Only the first row is mapped. An empty cursor leaves the result null, so callers must
      // handle a missing channel.
      if(_cursor.moveToFirst()) {
        _result = new ChannelEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        final Long _tmp;
        // The date columns are read as nullable Long and passed through
        // DataFieldConverters.toDate, so a NULL column yields whatever the converter returns for
        // null.
        if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
        }
        _result.lastModifiedDate = DataFieldConverters.toDate(_tmp);
        _result.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _result.createdDate = DataFieldConverters.toDate(_tmp_1);
        // A NULL count stays null rather than becoming 0L, because getLong on a NULL column would
        // return 0.
        if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
          _result.unconsumedMessageCount = null;
        } else {
          _result.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks a channel up by sid. Without an ORDER BY, if several rows ever share a sid, the one
  // returned is whichever SQLite yields first.
  @Override
  public ChannelEntity getChannelBySid(final String sid) {
    final String _sql = "select * from channelentity where sid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null sid binds NULL, which sid = ? never matches, so the method returns null instead of
    // finding channels that have no sid.
    if (sid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, sid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
      final ChannelEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new ChannelEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
        }
        _result.lastModifiedDate = DataFieldConverters.toDate(_tmp);
        _result.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _result.createdDate = DataFieldConverters.toDate(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
          _result.unconsumedMessageCount = null;
        } else {
          _result.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every channel, each with its last message, attributes and members with users, ordered
  // by createdDate. In ascending order SQLite places NULL createdDate values first.
  @Override
  public List<ChatKitChannel> getAllChannels() {
    final String _sql = "select * from channelentity order by createdDate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The channel query and the relation queries run inside one transaction, so all of them see
    // the same database state and the assembled objects agree with each other.
    __db.beginTransaction();
    try {
      // The true flag lets DBUtil copy the result into memory when needed, since this cursor is
      // walked twice and rewound in between.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
        final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
        final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
        final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
        final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
        final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
        // Three maps keyed by channel guid. The message map holds null placeholders that the
        // helper replaces; the attribute and member maps hold lists that the helpers fill in
        // place.
        final ArrayMap<String, ChatKitMessage> _collectionMessages = new ArrayMap<String, ChatKitMessage>();
        final ArrayMap<String, ArrayList<ChannelAttribute>> _collectionAttributes = new ArrayMap<String, ArrayList<ChannelAttribute>>();
        final ArrayMap<String, ArrayList<MemberWithUser>> _collectionMembers = new ArrayMap<String, ArrayList<MemberWithUser>>();
        // First pass only collects keys. Rows with a NULL guid are skipped, so no relation query
        // asks for them and their channels later get empty lists and no last message.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfGuid);
            // Putting null both registers the key and marks the last message as not yet found; a
            // repeated guid simply collapses into one key.
            _collectionMessages.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfGuid);
            ArrayList<ChannelAttribute> _tmpRelation_1 = _collectionAttributes.get(_tmpKey_1);
            // An existing list is reused, so two rows with the same guid would point at one shared
            // list instead of each getting its own.
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<ChannelAttribute>();
              _collectionAttributes.put(_tmpKey_1, _tmpRelation_1);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            final String _tmpKey_2 = _cursor.getString(_cursorIndexOfGuid);
            ArrayList<MemberWithUser> _tmpRelation_2 = _collectionMembers.get(_tmpKey_2);
            if (_tmpRelation_2 == null) {
              _tmpRelation_2 = new ArrayList<MemberWithUser>();
              _collectionMembers.put(_tmpKey_2, _tmpRelation_2);
            }
          }
        }
        // Rewinds to before the first row, so the second loop's first moveToNext lands on row zero
        // again.
        _cursor.moveToPosition(-1);
        // Each helper issues its own batched query and writes its results into the map it is
        // given. The member helper also loads the users of those members.
        __fetchRelationshipMessageEntityAsChatKitMessage(_collectionMessages);
        __fetchRelationshipChannelAttributeAsChannelAttribute(_collectionAttributes);
        __fetchRelationshipMemberEntityAsMemberWithUser(_collectionMembers);
        // Capacity equals the channel row count: exactly one ChatKitChannel is added per row,
        // whatever the relation lookups return.
        final List<ChatKitChannel> _result = new ArrayList<ChatKitChannel>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final ChatKitChannel _item;
          final ChatKitMessage _tmpLastMessage;
          // lastMessage stays null when the channel has no ChannelLastMessageCrossRef row, because
          // its placeholder was never replaced.
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            _tmpLastMessage = _collectionMessages.get(_cursor.getString(_cursorIndexOfGuid));
          } else {
            _tmpLastMessage = null;
          }
          final ChannelWithMembersAndAttributes _tmpChannelWithMembersAndAttributes;
          // The wrapper is null only when every channel column in the row is NULL. The three
          // nested tests are identical, so either all three levels are built or none is. For
          // example, a row with only a guid still produces a ChannelEntity whose other fields are
          // null.
          if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
            final ChannelWithMembers _tmpChannelWithMembers;
            if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
              final ChannelEntity _tmpChannel;
              if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                _tmpChannel = new ChannelEntity();
                _tmpChannel.guid = _cursor.getString(_cursorIndexOfGuid);
                _tmpChannel.sid = _cursor.getString(_cursorIndexOfSid);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
                }
                _tmpChannel.lastModifiedDate = DataFieldConverters.toDate(_tmp);
                _tmpChannel.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
                }
                _tmpChannel.createdDate = DataFieldConverters.toDate(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
                  _tmpChannel.unconsumedMessageCount = null;
                } else {
                  _tmpChannel.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
                }
              } else {
                _tmpChannel = null;
              }
              // Falls back to a fresh empty list when the guid is NULL. Otherwise the list comes
              // from the map and may itself be empty if the channel has no members.
              final ArrayList<MemberWithUser> _tmpMemberEntitiesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionMembers.get(_cursor.getString(_cursorIndexOfGuid));
              final ArrayList<MemberWithUser> _tmpMemberEntities;
              if (_tmpMemberEntitiesCollection != null) {
                _tmpMemberEntities = _tmpMemberEntitiesCollection;
              } else {
                _tmpMemberEntities = new ArrayList<MemberWithUser>();
              }
              _tmpChannelWithMembers = new ChannelWithMembers();
              _tmpChannelWithMembers.channelEntity = _tmpChannel;
              _tmpChannelWithMembers.memberEntities = _tmpMemberEntities;
            } else {
              _tmpChannelWithMembers = null;
            }
            // Attributes follow the same rule as members: a NULL guid gives an empty list,
            // otherwise the list filled by the attribute helper.
            final ArrayList<ChannelAttribute> _tmpAttributesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionAttributes.get(_cursor.getString(_cursorIndexOfGuid));
            final ArrayList<ChannelAttribute> _tmpAttributes;
            if (_tmpAttributesCollection != null) {
              _tmpAttributes = _tmpAttributesCollection;
            } else {
              _tmpAttributes = new ArrayList<ChannelAttribute>();
            }
            _tmpChannelWithMembersAndAttributes = new ChannelWithMembersAndAttributes();
            _tmpChannelWithMembersAndAttributes.channelWithMembers = _tmpChannelWithMembers;
            _tmpChannelWithMembersAndAttributes.attributes = _tmpAttributes;
          } else {
            _tmpChannelWithMembersAndAttributes = null;
          }
          // A ChatKitChannel is added even when its inner wrapper is null, so the result size
          // always matches the row count.
          _item = new ChatKitChannel();
          _item.channelWithMembersAndAttributes = _tmpChannelWithMembersAndAttributes;
          _item.lastMessage = _tmpLastMessage;
          _result.add(_item);
        }
        // The transaction only read data, but it is marked successful so that endTransaction
        // finishes normally instead of rolling back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the statement released before the outer finally ends the
        // transaction, so nothing from this read stays open after it.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Emits the same list that getAllChannels builds, and emits it again each time RxRoom sees a
  // change to any table in the list below. The true flag makes RxRoom run each query inside a
  // transaction.
  @Override
  public Flowable<List<ChatKitChannel>> observeChannels() {
    final String _sql = "select * from channelentity order by createdDate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // UserEntity and ChannelLastMessageCrossRef are listed because the relation helpers read them;
    // dropping a table from this list would stop changes there from triggering a new emission.
    return RxRoom.createFlowable(__db, true, new String[]{"UserEntity","ChannelLastMessageCrossRef","MessageEntity","ChannelAttribute","MemberEntity","channelentity"}, new Callable<List<ChatKitChannel>>() {
      @Override
      public List<ChatKitChannel> call() {
        // Every re-run opens its own transaction, so each emitted list comes from one consistent
        // state across the four queries.
        __db.beginTransaction();
        try {
          // The statement acquired once above is reused on every run; only the cursor is new each
          // time.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
            final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
            final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
            final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
            final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
            final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
            final ArrayMap<String, ChatKitMessage> _collectionMessages = new ArrayMap<String, ChatKitMessage>();
            final ArrayMap<String, ArrayList<ChannelAttribute>> _collectionAttributes = new ArrayMap<String, ArrayList<ChannelAttribute>>();
            final ArrayMap<String, ArrayList<MemberWithUser>> _collectionMembers = new ArrayMap<String, ArrayList<MemberWithUser>>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfGuid);
                _collectionMessages.put(_tmpKey, null);
              }
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfGuid);
                ArrayList<ChannelAttribute> _tmpRelation_1 = _collectionAttributes.get(_tmpKey_1);
                if (_tmpRelation_1 == null) {
                  _tmpRelation_1 = new ArrayList<ChannelAttribute>();
                  _collectionAttributes.put(_tmpKey_1, _tmpRelation_1);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                final String _tmpKey_2 = _cursor.getString(_cursorIndexOfGuid);
                ArrayList<MemberWithUser> _tmpRelation_2 = _collectionMembers.get(_tmpKey_2);
                if (_tmpRelation_2 == null) {
                  _tmpRelation_2 = new ArrayList<MemberWithUser>();
                  _collectionMembers.put(_tmpKey_2, _tmpRelation_2);
                }
              }
            }
            _cursor.moveToPosition(-1);
            __fetchRelationshipMessageEntityAsChatKitMessage(_collectionMessages);
            __fetchRelationshipChannelAttributeAsChannelAttribute(_collectionAttributes);
            __fetchRelationshipMemberEntityAsMemberWithUser(_collectionMembers);
            final List<ChatKitChannel> _result = new ArrayList<ChatKitChannel>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final ChatKitChannel _item;
              final ChatKitMessage _tmpLastMessage;
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                _tmpLastMessage = _collectionMessages.get(_cursor.getString(_cursorIndexOfGuid));
              } else {
                _tmpLastMessage = null;
              }
              final ChannelWithMembersAndAttributes _tmpChannelWithMembersAndAttributes;
              if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                final ChannelWithMembers _tmpChannelWithMembers;
                if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                  final ChannelEntity _tmpChannel;
                  if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                    _tmpChannel = new ChannelEntity();
                    _tmpChannel.guid = _cursor.getString(_cursorIndexOfGuid);
                    _tmpChannel.sid = _cursor.getString(_cursorIndexOfSid);
                    final Long _tmp;
                    if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
                      _tmp = null;
                    } else {
                      _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
                    }
                    _tmpChannel.lastModifiedDate = DataFieldConverters.toDate(_tmp);
                    _tmpChannel.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
                    final Long _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
                      _tmp_1 = null;
                    } else {
                      _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
                    }
                    _tmpChannel.createdDate = DataFieldConverters.toDate(_tmp_1);
                    if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
                      _tmpChannel.unconsumedMessageCount = null;
                    } else {
                      _tmpChannel.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
                    }
                  } else {
                    _tmpChannel = null;
                  }
                  final ArrayList<MemberWithUser> _tmpMemberEntitiesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionMembers.get(_cursor.getString(_cursorIndexOfGuid));
                  final ArrayList<MemberWithUser> _tmpMemberEntities;
                  if (_tmpMemberEntitiesCollection != null) {
                    _tmpMemberEntities = _tmpMemberEntitiesCollection;
                  } else {
                    _tmpMemberEntities = new ArrayList<MemberWithUser>();
                  }
                  _tmpChannelWithMembers = new ChannelWithMembers();
                  _tmpChannelWithMembers.channelEntity = _tmpChannel;
                  _tmpChannelWithMembers.memberEntities = _tmpMemberEntities;
                } else {
                  _tmpChannelWithMembers = null;
                }
                final ArrayList<ChannelAttribute> _tmpAttributesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionAttributes.get(_cursor.getString(_cursorIndexOfGuid));
                final ArrayList<ChannelAttribute> _tmpAttributes;
                if (_tmpAttributesCollection != null) {
                  _tmpAttributes = _tmpAttributesCollection;
                } else {
                  _tmpAttributes = new ArrayList<ChannelAttribute>();
                }
                _tmpChannelWithMembersAndAttributes = new ChannelWithMembersAndAttributes();
                _tmpChannelWithMembersAndAttributes.channelWithMembers = _tmpChannelWithMembers;
                _tmpChannelWithMembersAndAttributes.attributes = _tmpAttributes;
              } else {
                _tmpChannelWithMembersAndAttributes = null;
              }
              _item = new ChatKitChannel();
              _item.channelWithMembersAndAttributes = _tmpChannelWithMembersAndAttributes;
              _item.lastMessage = _tmpLastMessage;
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // Only the cursor is closed here. The statement stays acquired because the next change
            // notification runs this callable again with it.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The shared statement goes back to the pool only when this callable is finalized, not after
      // each emission.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns plain ChannelEntity rows whose sid is not in the list, with no relations loaded and no
  // transaction. A row with a NULL sid does not satisfy NOT IN against a non-empty list, so it is
  // not returned then.
  @Override
  public List<ChannelEntity> getAllChannelsExcept(final List<String> channelSids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select ");
    _stringBuilder.append("*");
    _stringBuilder.append(" from channelentity where sid not in (");
    final int _inputSize = channelSids.size();
    // One placeholder per list element, for example three sids give NOT IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The IN list supplies every parameter of this query, so the argument count equals the list
    // size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : channelSids) {
      // Null list elements are bound as SQL NULL one by one; the index advances for every element,
      // so positions stay aligned with the placeholders.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex = _argIndex + 1;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
      final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChannelEntity _item_1;
        _item_1 = new ChannelEntity();
        _item_1.guid = _cursor.getString(_cursorIndexOfGuid);
        _item_1.sid = _cursor.getString(_cursorIndexOfSid);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
        }
        _item_1.lastModifiedDate = DataFieldConverters.toDate(_tmp);
        _item_1.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _item_1.createdDate = DataFieldConverters.toDate(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
          _item_1.unconsumedMessageCount = null;
        } else {
          _item_1.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The inner join yields one channel row per matching member row. A channel therefore appears
  // once for each member row with this identity in it, and channels with no such member are left
  // out.
  @Override
  public List<ChannelEntity> getChannelsByIdentity(final String identity) {
    // Selecting c.* keeps only channel columns, so the column lookups below find the channel's
    // guid and sid rather than the member's.
    final String _sql = "select c.* from channelentity c inner join memberentity m on c.guid = m.channelGuid where m.identity = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (identity == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, identity);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
      final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChannelEntity _item;
        _item = new ChannelEntity();
        _item.guid = _cursor.getString(_cursorIndexOfGuid);
        _item.sid = _cursor.getString(_cursorIndexOfSid);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
        }
        _item.lastModifiedDate = DataFieldConverters.toDate(_tmp);
        _item.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _item.createdDate = DataFieldConverters.toDate(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
          _item.unconsumedMessageCount = null;
        } else {
          _item.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same two-pass assembly as getAllChannels, limited to the channel whose guid matches. Returns
  // null when no channel matches.
  @Override
  public ChatKitChannel getChatKitChannel(final String guid) {
    final String _sql = "select * from channelentity where guid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (guid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, guid);
    }
    __db.assertNotSuspendingTransaction();
    // The transaction keeps the channel row and its loaded relations consistent with each other
    // while they are read.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
        final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
        final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
        final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
        final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
        final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
        final ArrayMap<String, ChatKitMessage> _collectionMessages = new ArrayMap<String, ChatKitMessage>();
        final ArrayMap<String, ArrayList<ChannelAttribute>> _collectionAttributes = new ArrayMap<String, ArrayList<ChannelAttribute>>();
        final ArrayMap<String, ArrayList<MemberWithUser>> _collectionMembers = new ArrayMap<String, ArrayList<MemberWithUser>>();
        // Keys are still collected from every row, although only the first row is turned into a
        // result below.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfGuid);
            _collectionMessages.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfGuid);
            ArrayList<ChannelAttribute> _tmpRelation_1 = _collectionAttributes.get(_tmpKey_1);
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<ChannelAttribute>();
              _collectionAttributes.put(_tmpKey_1, _tmpRelation_1);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            final String _tmpKey_2 = _cursor.getString(_cursorIndexOfGuid);
            ArrayList<MemberWithUser> _tmpRelation_2 = _collectionMembers.get(_tmpKey_2);
            if (_tmpRelation_2 == null) {
              _tmpRelation_2 = new ArrayList<MemberWithUser>();
              _collectionMembers.put(_tmpKey_2, _tmpRelation_2);
            }
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipMessageEntityAsChatKitMessage(_collectionMessages);
        __fetchRelationshipChannelAttributeAsChannelAttribute(_collectionAttributes);
        __fetchRelationshipMemberEntityAsMemberWithUser(_collectionMembers);
        final ChatKitChannel _result;
        // Reads only the first row after the rewind. An empty cursor makes moveToFirst false, and
        // the result is null.
        if(_cursor.moveToFirst()) {
          final ChatKitChannel _item;
          final ChatKitMessage _tmpLastMessage;
          if (!_cursor.isNull(_cursorIndexOfGuid)) {
            _tmpLastMessage = _collectionMessages.get(_cursor.getString(_cursorIndexOfGuid));
          } else {
            _tmpLastMessage = null;
          }
          final ChannelWithMembersAndAttributes _tmpChannelWithMembersAndAttributes;
          // As in the list query, the nested objects are null only when every channel column is
          // NULL; in any other case all three levels are built.
          if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
            final ChannelWithMembers _tmpChannelWithMembers;
            if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
              final ChannelEntity _tmpChannel;
              if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                _tmpChannel = new ChannelEntity();
                _tmpChannel.guid = _cursor.getString(_cursorIndexOfGuid);
                _tmpChannel.sid = _cursor.getString(_cursorIndexOfSid);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
                }
                _tmpChannel.lastModifiedDate = DataFieldConverters.toDate(_tmp);
                _tmpChannel.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
                }
                _tmpChannel.createdDate = DataFieldConverters.toDate(_tmp_1);
                if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
                  _tmpChannel.unconsumedMessageCount = null;
                } else {
                  _tmpChannel.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
                }
              } else {
                _tmpChannel = null;
              }
              final ArrayList<MemberWithUser> _tmpMemberEntitiesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionMembers.get(_cursor.getString(_cursorIndexOfGuid));
              final ArrayList<MemberWithUser> _tmpMemberEntities;
              if (_tmpMemberEntitiesCollection != null) {
                _tmpMemberEntities = _tmpMemberEntitiesCollection;
              } else {
                _tmpMemberEntities = new ArrayList<MemberWithUser>();
              }
              _tmpChannelWithMembers = new ChannelWithMembers();
              _tmpChannelWithMembers.channelEntity = _tmpChannel;
              _tmpChannelWithMembers.memberEntities = _tmpMemberEntities;
            } else {
              _tmpChannelWithMembers = null;
            }
            final ArrayList<ChannelAttribute> _tmpAttributesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionAttributes.get(_cursor.getString(_cursorIndexOfGuid));
            final ArrayList<ChannelAttribute> _tmpAttributes;
            if (_tmpAttributesCollection != null) {
              _tmpAttributes = _tmpAttributesCollection;
            } else {
              _tmpAttributes = new ArrayList<ChannelAttribute>();
            }
            _tmpChannelWithMembersAndAttributes = new ChannelWithMembersAndAttributes();
            _tmpChannelWithMembersAndAttributes.channelWithMembers = _tmpChannelWithMembers;
            _tmpChannelWithMembersAndAttributes.attributes = _tmpAttributes;
          } else {
            _tmpChannelWithMembersAndAttributes = null;
          }
          _item = new ChatKitChannel();
          _item.channelWithMembersAndAttributes = _tmpChannelWithMembersAndAttributes;
          _item.lastMessage = _tmpLastMessage;
          _result = _item;
        } else {
          _result = null;
        }
        // Marked successful even when the result is null; an empty read commits nothing.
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

  // Emits the assembled channel for this guid, and re-runs the query when any listed table
  // changes. The guid is bound once here and reused by every re-run.
  @Override
  public Flowable<ChatKitChannel> observeChatKitChannel(final String guid) {
    final String _sql = "select * from channelentity where guid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null guid binds NULL, which guid = ? never matches, so each run finds no channel row.
    if (guid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, guid);
    }
    return RxRoom.createFlowable(__db, true, new String[]{"UserEntity","ChannelLastMessageCrossRef","MessageEntity","ChannelAttribute","MemberEntity","channelentity"}, new Callable<ChatKitChannel>() {
      @Override
      public ChatKitChannel call() {
        // Each notification re-runs the full transaction: channel row, then messages, attributes
        // and members.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
            final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
            final int _cursorIndexOfLastModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDate");
            final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndexOrThrow(_cursor, "placeholderId");
            final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
            final int _cursorIndexOfUnconsumedMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unconsumedMessageCount");
            final ArrayMap<String, ChatKitMessage> _collectionMessages = new ArrayMap<String, ChatKitMessage>();
            final ArrayMap<String, ArrayList<ChannelAttribute>> _collectionAttributes = new ArrayMap<String, ArrayList<ChannelAttribute>>();
            final ArrayMap<String, ArrayList<MemberWithUser>> _collectionMembers = new ArrayMap<String, ArrayList<MemberWithUser>>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfGuid);
                _collectionMessages.put(_tmpKey, null);
              }
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfGuid);
                ArrayList<ChannelAttribute> _tmpRelation_1 = _collectionAttributes.get(_tmpKey_1);
                if (_tmpRelation_1 == null) {
                  _tmpRelation_1 = new ArrayList<ChannelAttribute>();
                  _collectionAttributes.put(_tmpKey_1, _tmpRelation_1);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                final String _tmpKey_2 = _cursor.getString(_cursorIndexOfGuid);
                ArrayList<MemberWithUser> _tmpRelation_2 = _collectionMembers.get(_tmpKey_2);
                if (_tmpRelation_2 == null) {
                  _tmpRelation_2 = new ArrayList<MemberWithUser>();
                  _collectionMembers.put(_tmpKey_2, _tmpRelation_2);
                }
              }
            }
            _cursor.moveToPosition(-1);
            __fetchRelationshipMessageEntityAsChatKitMessage(_collectionMessages);
            __fetchRelationshipChannelAttributeAsChannelAttribute(_collectionAttributes);
            __fetchRelationshipMemberEntityAsMemberWithUser(_collectionMembers);
            final ChatKitChannel _result;
            if(_cursor.moveToFirst()) {
              final ChatKitChannel _item;
              final ChatKitMessage _tmpLastMessage;
              if (!_cursor.isNull(_cursorIndexOfGuid)) {
                _tmpLastMessage = _collectionMessages.get(_cursor.getString(_cursorIndexOfGuid));
              } else {
                _tmpLastMessage = null;
              }
              final ChannelWithMembersAndAttributes _tmpChannelWithMembersAndAttributes;
              if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                final ChannelWithMembers _tmpChannelWithMembers;
                if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                  final ChannelEntity _tmpChannel;
                  if (!(_cursor.isNull(_cursorIndexOfGuid) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLastModifiedDate) && _cursor.isNull(_cursorIndexOfPlaceholderId) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfUnconsumedMessageCount))) {
                    _tmpChannel = new ChannelEntity();
                    _tmpChannel.guid = _cursor.getString(_cursorIndexOfGuid);
                    _tmpChannel.sid = _cursor.getString(_cursorIndexOfSid);
                    final Long _tmp;
                    if (_cursor.isNull(_cursorIndexOfLastModifiedDate)) {
                      _tmp = null;
                    } else {
                      _tmp = _cursor.getLong(_cursorIndexOfLastModifiedDate);
                    }
                    _tmpChannel.lastModifiedDate = DataFieldConverters.toDate(_tmp);
                    _tmpChannel.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
                    final Long _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
                      _tmp_1 = null;
                    } else {
                      _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
                    }
                    _tmpChannel.createdDate = DataFieldConverters.toDate(_tmp_1);
                    if (_cursor.isNull(_cursorIndexOfUnconsumedMessageCount)) {
                      _tmpChannel.unconsumedMessageCount = null;
                    } else {
                      _tmpChannel.unconsumedMessageCount = _cursor.getLong(_cursorIndexOfUnconsumedMessageCount);
                    }
                  } else {
                    _tmpChannel = null;
                  }
                  final ArrayList<MemberWithUser> _tmpMemberEntitiesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionMembers.get(_cursor.getString(_cursorIndexOfGuid));
                  final ArrayList<MemberWithUser> _tmpMemberEntities;
                  if (_tmpMemberEntitiesCollection != null) {
                    _tmpMemberEntities = _tmpMemberEntitiesCollection;
                  } else {
                    _tmpMemberEntities = new ArrayList<MemberWithUser>();
                  }
                  _tmpChannelWithMembers = new ChannelWithMembers();
                  _tmpChannelWithMembers.channelEntity = _tmpChannel;
                  _tmpChannelWithMembers.memberEntities = _tmpMemberEntities;
                } else {
                  _tmpChannelWithMembers = null;
                }
                final ArrayList<ChannelAttribute> _tmpAttributesCollection = _cursor.isNull(_cursorIndexOfGuid) ? null : _collectionAttributes.get(_cursor.getString(_cursorIndexOfGuid));
                final ArrayList<ChannelAttribute> _tmpAttributes;
                if (_tmpAttributesCollection != null) {
                  _tmpAttributes = _tmpAttributesCollection;
                } else {
                  _tmpAttributes = new ArrayList<ChannelAttribute>();
                }
                _tmpChannelWithMembersAndAttributes = new ChannelWithMembersAndAttributes();
                _tmpChannelWithMembersAndAttributes.channelWithMembers = _tmpChannelWithMembers;
                _tmpChannelWithMembersAndAttributes.attributes = _tmpAttributes;
              } else {
                _tmpChannelWithMembersAndAttributes = null;
              }
              _item = new ChatKitChannel();
              _item.channelWithMembersAndAttributes = _tmpChannelWithMembersAndAttributes;
              _item.lastMessage = _tmpLastMessage;
              _result = _item;
            } else {
              _result = null;
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // The statement is not released here because later emissions reuse it with the same
            // guid binding.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the shared statement once the callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The parent's search runs in a transaction, so the reads it makes to match channels against the
  // given user ids see one consistent state. The Optional is built before the commit.
  @Override
  public Optional<ChatKitChannel> findChannelWithMembers(final List<String> userIds) {
    __db.beginTransaction();
    try {
      Optional<ChatKitChannel> _result = super.findChannelWithMembers(userIds);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the first member with this identity in this channel, or null.
  @Override
  public MemberEntity getMember(final String channelGuid, final String identity) {
    // The SQL names identity before channelGuid, so the bind order is the reverse of the method's
    // parameter order: identity at index 1, channelGuid at index 2.
    final String _sql = "select * from memberentity where identity = ? and channelGuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (identity == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, identity);
    }
    if (channelGuid == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, channelGuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
      final int _cursorIndexOfLastConsumedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastConsumedDate");
      final int _cursorIndexOfLastConsumedMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "lastConsumedMessageIndex");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      final MemberEntity _result;
      // Only the first matching row is mapped. If the same identity appears twice in one channel,
      // which row is returned is up to SQLite.
      if(_cursor.moveToFirst()) {
        _result = new MemberEntity();
        _result.guid = _cursor.getString(_cursorIndexOfGuid);
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.identity = _cursor.getString(_cursorIndexOfIdentity);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastConsumedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastConsumedDate);
        }
        _result.lastConsumedDate = DataFieldConverters.toDate(_tmp);
        // A NULL index stays null rather than becoming 0, since getLong on a NULL column gives 0.
        if (_cursor.isNull(_cursorIndexOfLastConsumedMessageIndex)) {
          _result.lastConsumedMessageIndex = null;
        } else {
          _result.lastConsumedMessageIndex = _cursor.getLong(_cursorIndexOfLastConsumedMessageIndex);
        }
        _result.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the member rows of one channel without their users, in SQLite's order, or an empty
  // list. A null channelGuid matches nothing.
  @Override
  public List<MemberEntity> getMembers(final String channelGuid) {
    final String _sql = "select * from memberentity where channelGuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (channelGuid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, channelGuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndexOrThrow(_cursor, "identity");
      final int _cursorIndexOfLastConsumedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastConsumedDate");
      final int _cursorIndexOfLastConsumedMessageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "lastConsumedMessageIndex");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "channelGuid");
      final List<MemberEntity> _result = new ArrayList<MemberEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MemberEntity _item;
        _item = new MemberEntity();
        _item.guid = _cursor.getString(_cursorIndexOfGuid);
        _item.sid = _cursor.getString(_cursorIndexOfSid);
        _item.identity = _cursor.getString(_cursorIndexOfIdentity);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastConsumedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastConsumedDate);
        }
        _item.lastConsumedDate = DataFieldConverters.toDate(_tmp);
        if (_cursor.isNull(_cursorIndexOfLastConsumedMessageIndex)) {
          _item.lastConsumedMessageIndex = null;
        } else {
          _item.lastConsumedMessageIndex = _cursor.getLong(_cursorIndexOfLastConsumedMessageIndex);
        }
        _item.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The parent's counter change runs in one transaction, so a read-modify-write inside it is not
  // interleaved with another transaction on this database.
  @Override
  public void incrementUnconsumedCount(final String channelSid) {
    __db.beginTransaction();
    try {
      super.incrementUnconsumedCount(channelSid);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one attribute with INSERT OR ABORT; a conflicting row throws and the transaction is
  // rolled back.
  @Override
  public void insertAttribute(final ChannelAttribute attribute) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChannelAttribute.insert(attribute);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All given channels are inserted in one transaction: if one conflicts, the earlier ones in the
  // array are rolled back too. An empty array commits nothing.
  @Override
  public void insertChannel(final ChannelEntity... channelEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChannelEntity.insert(channelEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same all-or-nothing rule for members: each element is inserted in array order, and any
  // conflict undoes the whole call.
  @Override
  public void insertMember(final MemberEntity... memberEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMemberEntity.insert(memberEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Replaces each null value in the map with the ChatKitUser whose identity equals its key. Keys
  // with no UserEntity row keep null, and an empty map returns without a query.
  private void __fetchRelationshipUserEntityAsChatKitUser(final ArrayMap<String, ChatKitUser> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // The bind-parameter limit caps how many keys one IN list may hold. Larger maps are split into
    // chunks of exactly that limit plus a remainder, for example 2N+5 keys with limit N give
    // chunks of N, N and 5, each handled by a recursive call.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ChatKitUser> _tmpInnerMap = new ArrayMap<String, ChatKitUser>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipUserEntityAsChatKitUser(_tmpInnerMap);
          // putAll copies the chunk's results back. Keys whose user was not found are written back
          // as null, so the outer map still holds every key.
          _map.putAll((Map<String, ChatKitUser>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ChatKitUser>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipUserEntityAsChatKitUser(_tmpInnerMap);
        _map.putAll((Map<String, ChatKitUser>) _tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `identity`,`name`,`online` FROM `UserEntity` WHERE `identity` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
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
      // If the result has no identity column there is nothing to match on, so the method leaves
      // every value null.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "identity");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndex(_cursor, "identity");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndex(_cursor, "online");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          // Rows whose identity was not requested are skipped; only requested keys are written
          // back.
          if (__mapKeySet.contains(_tmpKey)) {
            final ChatKitUser _item_1;
            _item_1 = new ChatKitUser();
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
              // online is stored as an integer: NULL stays null, 0 becomes false and any other
              // value becomes true.
              _item_1.online = _tmp == null ? null : _tmp != 0;
            }
            // If two UserEntity rows share an identity, the later row overwrites the earlier one.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each channel-guid key with a ChatKitMessage built from the message linked to that
  // channel through ChannelLastMessageCrossRef, together with the message's author. Keys with no
  // linked message keep null.
  private void __fetchRelationshipMessageEntityAsChatKitMessage(final ArrayMap<String, ChatKitMessage> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Same chunking as the user helper: chunks of at most the bind limit, results copied back with
    // putAll, so missing messages stay null.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ChatKitMessage> _tmpInnerMap = new ArrayMap<String, ChatKitMessage>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipMessageEntityAsChatKitMessage(_tmpInnerMap);
          _map.putAll((Map<String, ChatKitMessage>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ChatKitMessage>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipMessageEntityAsChatKitMessage(_tmpInnerMap);
        _map.putAll((Map<String, ChatKitMessage>) _tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `MessageEntity`.`guid` AS `guid`,`MessageEntity`.`sid` AS `sid`,`MessageEntity`.`authorIdentity` AS `authorIdentity`,`MessageEntity`.`date` AS `date`,`MessageEntity`.`index` AS `index`,`MessageEntity`.`placeholderId` AS `placeholderId`,`MessageEntity`.`channelGuid` AS `channelGuid`,`MessageEntity`.`body` AS `body`,_junction.`channelGuid` FROM `ChannelLastMessageCrossRef` AS _junction INNER JOIN `MessageEntity` ON (_junction.`messageGuid` = `MessageEntity`.`guid`) WHERE _junction.`channelGuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The true flag allows an in-memory copy because this cursor is walked twice, first for author
    // identities and then to build the messages.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      // column 8 is the junction table's channelGuid
      final int _itemKeyIndex = 8;
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndex(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndex(_cursor, "sid");
      final int _cursorIndexOfAuthorIdentity = CursorUtil.getColumnIndex(_cursor, "authorIdentity");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndex(_cursor, "date");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndex(_cursor, "index");
      final int _cursorIndexOfPlaceholderId = CursorUtil.getColumnIndex(_cursor, "placeholderId");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndex(_cursor, "channelGuid");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndex(_cursor, "body");
      // All authors are collected first so that their users load in one batched query instead of
      // one query per message.
      final ArrayMap<String, ChatKitUser> _collectionUser = new ArrayMap<String, ChatKitUser>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfAuthorIdentity)) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfAuthorIdentity);
          _collectionUser.put(_tmpKey, null);
        }
      }
      _cursor.moveToPosition(-1);
      // Fills the user map in place; authors without a UserEntity row stay null.
      __fetchRelationshipUserEntityAsChatKitUser(_collectionUser);
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey_1 = _cursor.getString(_itemKeyIndex);
          // containsKey is used because every value in this map is a null placeholder, so a
          // get-and-null test could not tell a requested key from a missing one.
          if (_map.containsKey(_tmpKey_1)) {
            final MessageEntity _item_1;
            // A MessageEntity is built only if at least one of its columns is present and
            // non-NULL; otherwise the message part is null while the ChatKitMessage itself is
            // still created.
            if (_cursorIndexOfGuid != -1 && !_cursor.isNull(_cursorIndexOfGuid) || _cursorIndexOfSid != -1 && !_cursor.isNull(_cursorIndexOfSid)
                || _cursorIndexOfAuthorIdentity != -1 && !_cursor.isNull(_cursorIndexOfAuthorIdentity) || _cursorIndexOfDate != -1 && !_cursor.isNull(_cursorIndexOfDate)
                || _cursorIndexOfIndex != -1 && !_cursor.isNull(_cursorIndexOfIndex) || _cursorIndexOfPlaceholderId != -1 && !_cursor.isNull(_cursorIndexOfPlaceholderId)
                || _cursorIndexOfChannelGuid != -1 && !_cursor.isNull(_cursorIndexOfChannelGuid) || _cursorIndexOfBody != -1 && !_cursor.isNull(_cursorIndexOfBody)) {
              _item_1 = new MessageEntity();
              if (_cursorIndexOfGuid != -1) {
                _item_1.guid = _cursor.getString(_cursorIndexOfGuid);
              }
              if (_cursorIndexOfSid != -1) {
                _item_1.sid = _cursor.getString(_cursorIndexOfSid);
              }
              if (_cursorIndexOfAuthorIdentity != -1) {
                _item_1.authorIdentity = _cursor.getString(_cursorIndexOfAuthorIdentity);
              }
              if (_cursorIndexOfDate != -1) {
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                _item_1.date = DataFieldConverters.toDate(_tmp);
              }
              if (_cursorIndexOfIndex != -1) {
                if (_cursor.isNull(_cursorIndexOfIndex)) {
                  _item_1.index = null;
                } else {
                  _item_1.index = _cursor.getLong(_cursorIndexOfIndex);
                }
              }
              if (_cursorIndexOfPlaceholderId != -1) {
                _item_1.placeholderId = _cursor.getString(_cursorIndexOfPlaceholderId);
              }
              if (_cursorIndexOfChannelGuid != -1) {
                _item_1.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
              }
              if (_cursorIndexOfBody != -1) {
                _item_1.body = _cursor.getString(_cursorIndexOfBody);
              }
            } else {
              _item_1 = null;
            }
            final ChatKitUser _tmpUser;
            // The user is null when the author identity is NULL or no user matched it.
            if (!_cursor.isNull(_cursorIndexOfAuthorIdentity)) {
              final String _tmpKey_2 = _cursor.getString(_cursorIndexOfAuthorIdentity);
              _tmpUser = _collectionUser.get(_tmpKey_2);
            } else {
              _tmpUser = null;
            }
            final ChatKitMessage _tmpItem = new ChatKitMessage();
            _tmpItem.messageEntity = _item_1;
            _tmpItem.user = _tmpUser;
            // One value per channel guid: if a channel has several cross-reference rows, each
            // later row replaces the earlier result, so the last row in cursor order wins.
            _map.put(_tmpKey_1, _tmpItem);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends each channel's attributes to the list already stored under its guid. Keys with no
  // attributes keep their empty list.
  private void __fetchRelationshipChannelAttributeAsChannelAttribute(final ArrayMap<String, ArrayList<ChannelAttribute>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Unlike the user and message helpers, each chunk carries the original list objects, so the
    // recursive calls append straight into them and nothing needs copying back.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<ChannelAttribute>> _tmpInnerMap = new ArrayMap<String, ArrayList<ChannelAttribute>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipChannelAttributeAsChannelAttribute(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<ChannelAttribute>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipChannelAttributeAsChannelAttribute(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `guid`,`name`,`value`,`channelGuid` FROM `ChannelAttribute` WHERE `channelGuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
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
      // Without a channelGuid column in the result, no attribute can be matched to a key, and
      // every list stays empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "channelGuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndex(_cursor, "guid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndex(_cursor, "value");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndex(_cursor, "channelGuid");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          final ArrayList<ChannelAttribute> _tmpRelation = _map.get(_tmpKey);
          // A null list means this channelGuid was not requested, and the row is skipped.
          if (_tmpRelation != null) {
            final ChannelAttribute _item_1;
            _item_1 = new ChannelAttribute();
            if (_cursorIndexOfGuid != -1) {
              _item_1.guid = _cursor.getString(_cursorIndexOfGuid);
            }
            if (_cursorIndexOfName != -1) {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursorIndexOfValue != -1) {
              _item_1.value = _cursor.getString(_cursorIndexOfValue);
            }
            if (_cursorIndexOfChannelGuid != -1) {
              _item_1.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
            }
            // Attributes are appended in cursor order. The query has no ORDER BY, so that order is
            // SQLite's.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Appends each channel's members, each paired with its user, to the list stored under the
  // channel's guid. Users are loaded in one batched lookup keyed by member identity.
  private void __fetchRelationshipMemberEntityAsMemberWithUser(final ArrayMap<String, ArrayList<MemberWithUser>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Chunks share the caller's list objects, as in the attribute helper, so recursive calls fill
    // the original lists directly.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<MemberWithUser>> _tmpInnerMap = new ArrayMap<String, ArrayList<MemberWithUser>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipMemberEntityAsMemberWithUser(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<MemberWithUser>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipMemberEntityAsMemberWithUser(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `guid`,`sid`,`identity`,`lastConsumedDate`,`lastConsumedMessageIndex`,`channelGuid` FROM `MemberEntity` WHERE `channelGuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Allows an in-memory copy because the cursor is walked twice, first for identities and then
    // to build the members.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "channelGuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfGuid = CursorUtil.getColumnIndex(_cursor, "guid");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndex(_cursor, "sid");
      final int _cursorIndexOfIdentity = CursorUtil.getColumnIndex(_cursor, "identity");
      final int _cursorIndexOfLastConsumedDate = CursorUtil.getColumnIndex(_cursor, "lastConsumedDate");
      final int _cursorIndexOfLastConsumedMessageIndex = CursorUtil.getColumnIndex(_cursor, "lastConsumedMessageIndex");
      final int _cursorIndexOfChannelGuid = CursorUtil.getColumnIndex(_cursor, "channelGuid");
      // Identities are deduplicated by the map, so a user shared by several members is looked up
      // once.
      final ArrayMap<String, ChatKitUser> _collectionUser = new ArrayMap<String, ChatKitUser>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfIdentity)) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfIdentity);
          _collectionUser.put(_tmpKey, null);
        }
      }
      _cursor.moveToPosition(-1);
      __fetchRelationshipUserEntityAsChatKitUser(_collectionUser);
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey_1 = _cursor.getString(_itemKeyIndex);
          final ArrayList<MemberWithUser> _tmpRelation = _map.get(_tmpKey_1);
          if (_tmpRelation != null) {
            final MemberEntity _item_1;
            // The MemberEntity is null only when every present column is NULL; the MemberWithUser
            // wrapper is still added.
            if (_cursorIndexOfGuid != -1 && !_cursor.isNull(_cursorIndexOfGuid) || _cursorIndexOfSid != -1 && !_cursor.isNull(_cursorIndexOfSid)
                || _cursorIndexOfIdentity != -1 && !_cursor.isNull(_cursorIndexOfIdentity) || _cursorIndexOfLastConsumedDate != -1 && !_cursor.isNull(_cursorIndexOfLastConsumedDate)
                || _cursorIndexOfLastConsumedMessageIndex != -1 && !_cursor.isNull(_cursorIndexOfLastConsumedMessageIndex) || _cursorIndexOfChannelGuid != -1 && !_cursor.isNull(_cursorIndexOfChannelGuid)) {
              _item_1 = new MemberEntity();
              if (_cursorIndexOfGuid != -1) {
                _item_1.guid = _cursor.getString(_cursorIndexOfGuid);
              }
              if (_cursorIndexOfSid != -1) {
                _item_1.sid = _cursor.getString(_cursorIndexOfSid);
              }
              if (_cursorIndexOfIdentity != -1) {
                _item_1.identity = _cursor.getString(_cursorIndexOfIdentity);
              }
              if (_cursorIndexOfLastConsumedDate != -1) {
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfLastConsumedDate)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfLastConsumedDate);
                }
                _item_1.lastConsumedDate = DataFieldConverters.toDate(_tmp);
              }
              if (_cursorIndexOfLastConsumedMessageIndex != -1) {
                if (_cursor.isNull(_cursorIndexOfLastConsumedMessageIndex)) {
                  _item_1.lastConsumedMessageIndex = null;
                } else {
                  _item_1.lastConsumedMessageIndex = _cursor.getLong(_cursorIndexOfLastConsumedMessageIndex);
                }
              }
              if (_cursorIndexOfChannelGuid != -1) {
                _item_1.channelGuid = _cursor.getString(_cursorIndexOfChannelGuid);
              }
            } else {
              _item_1 = null;
            }
            final ChatKitUser _tmpUserEntity;
            // The user is null when the member has a NULL identity or no UserEntity row matched
            // it.
            if (!_cursor.isNull(_cursorIndexOfIdentity)) {
              final String _tmpKey_2 = _cursor.getString(_cursorIndexOfIdentity);
              _tmpUserEntity = _collectionUser.get(_tmpKey_2);
            } else {
              _tmpUserEntity = null;
            }
            final MemberWithUser _tmpItem = new MemberWithUser();
            _tmpItem.memberEntity = _item_1;
            _tmpItem.userEntity = _tmpUserEntity;
            // Members are appended in cursor order; a channel with no member rows keeps the empty
            // list it was given.
            _tmpRelation.add(_tmpItem);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
