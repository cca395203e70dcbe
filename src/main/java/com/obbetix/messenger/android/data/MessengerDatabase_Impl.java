/*
 * Connects the messenger's Room database to SQLite. It declares seven tables and one view, and
 * builds them in a new file. When an existing file is opened, its schema is checked against the
 * expected columns. createOpenHelper wraps a RoomOpenHelper delegate in a SupportSQLiteOpenHelper,
 * and that delegate's callbacks create tables, drop them on destructive migration, validate the
 * schema and start the invalidation tracker. The same table names appear in
 * createInvalidationTracker, createAllTables, dropAllTables, onValidateSchema and clearAllTables,
 * so adding or renaming a table means changing all five. The three DAO accessors each build their
 * DAO lazily and then return that one instance to every caller and thread.
 */
package com.obbetix.messenger.android.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.obbetix.messenger.android.data.dao.ChannelDao;
import com.obbetix.messenger.android.data.dao.ChannelDao_Impl;
import com.obbetix.messenger.android.data.dao.MessageDao;
import com.obbetix.messenger.android.data.dao.MessageDao_Impl;
import com.obbetix.messenger.android.data.dao.UserDao;
import com.obbetix.messenger.android.data.dao.UserDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database behind MessengerDatabase. Each of its three DAO fields is assigned at most
 * once per database instance, because the assignment happens under a lock after a null check.
 */
@SuppressWarnings("unchecked")
public final class MessengerDatabase_Impl extends MessengerDatabase {
  /**
   * Cached channel DAO. It is volatile so that a thread reading it outside the lock in channelDao
   * sees a fully built object, not a partly constructed one.
   */
  private volatile ChannelDao _channelDao;

  /**
   * Cached message DAO, published the same way as the channel DAO through messageDao.
   */
  private volatile MessageDao _messageDao;

  /**
   * Cached user DAO, published the same way through userDao.
   */
  private volatile UserDao _userDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Left empty because no table here is given a shadow table, so every observed name is tracked
    // as itself.
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    // Maps the view, keyed in lower case, to the two tables it reads. A query on
    // ChannelLastMessageCrossRef is then invalidated whenever a row in channelentity or
    // messageentity changes. Without this entry, writes to those tables would not refresh
    // observers of the view.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
    HashSet<String> _tables = new HashSet<String>(2);
    _tables.add("channelentity");
    _tables.add("messageentity");
    _viewTables.put("channellastmessagecrossref", _tables);
    // Lists every table that createAllTables builds. A table left out here would not notify
    // observers of queries on it when it is written.
    return new InvalidationTracker(this, shadowTablesMap, _viewTables, "ChannelAttribute","ChannelEntity","MemberEntity","MessageAttribute","MessageEntity","MessageImage","UserEntity");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the two hashes are the current and legacy identity hashes.
    RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Runs when the file is new, and again after dropAllTables during a destructive migration,
      // so every statement must work on an empty schema.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // In each table, only the key column (guid, or identity for users) is NOT NULL and part of
        // the primary key. Link columns such as channelGuid carry no foreign key, so SQLite does
        // not enforce parent rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ChannelAttribute` (`guid` TEXT NOT NULL, `name` TEXT, `value` TEXT, `channelGuid` TEXT, PRIMARY KEY(`guid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ChannelEntity` (`guid` TEXT NOT NULL, `sid` TEXT, `lastModifiedDate` INTEGER, `placeholderId` TEXT, `createdDate` INTEGER, `unconsumedMessageCount` INTEGER, PRIMARY KEY(`guid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `MemberEntity` (`guid` TEXT NOT NULL, `sid` TEXT, `identity` TEXT, `lastConsumedDate` INTEGER, `lastConsumedMessageIndex` INTEGER, `channelGuid` TEXT, PRIMARY KEY(`guid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `MessageAttribute` (`guid` TEXT NOT NULL, `name` TEXT, `value` TEXT, `channelGuid` TEXT, PRIMARY KEY(`guid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `MessageEntity` (`guid` TEXT NOT NULL, `sid` TEXT, `authorIdentity` TEXT, `date` INTEGER, `index` INTEGER, `placeholderId` TEXT, `channelGuid` TEXT, `body` TEXT, PRIMARY KEY(`guid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `MessageImage` (`guid` TEXT NOT NULL, `image` BLOB, `imagePreview` BLOB, `messageGuid` TEXT, PRIMARY KEY(`guid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `UserEntity` (`identity` TEXT NOT NULL, `name` TEXT, `online` INTEGER, PRIMARY KEY(`identity`))");
        // Returns one row per message that holds its channel's highest index. For example, if
        // channel A has messages at index 2 and 5, the view yields A with the index-5 message. A
        // channel with no messages yields nothing, because of the inner join. If two messages
        // share the top index, both are returned. The index column is quoted because INDEX is an
        // SQL keyword.
        db.execSQL("CREATE VIEW `ChannelLastMessageCrossRef` AS select c.guid as channelGuid, m.guid as messageGuid from channelentity as c inner join messageentity as m on c.guid = m.channelGuid where m.`index`=(select max(`index`) from messageentity where channelGuid = c.guid)");
        // Holds the schema identity hash that RoomOpenHelper compares against when the file is
        // opened later.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id with INSERT OR REPLACE keeps exactly one row. The hash written here matches
        // the first hash passed to the RoomOpenHelper constructor below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7a5ded2540c69efde738e779611611e9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Drops every table and the view. Callbacks are told only after all of them are gone.
        db.execSQL("DROP TABLE IF EXISTS `ChannelAttribute`");
        db.execSQL("DROP TABLE IF EXISTS `ChannelEntity`");
        db.execSQL("DROP TABLE IF EXISTS `MemberEntity`");
        db.execSQL("DROP TABLE IF EXISTS `MessageAttribute`");
        db.execSQL("DROP TABLE IF EXISTS `MessageEntity`");
        db.execSQL("DROP TABLE IF EXISTS `MessageImage`");
        db.execSQL("DROP TABLE IF EXISTS `UserEntity`");
        db.execSQL("DROP VIEW IF EXISTS `ChannelLastMessageCrossRef`");
        // Tells every registered callback that data was discarded. This happens before
        // createAllTables rebuilds the empty schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        // The tables already exist here, so user onCreate callbacks can insert seed rows.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the open connection and starts the invalidation tracker before user callbacks
        // run, so any writes those callbacks make are already tracked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // No preparation is needed before migrations run.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers left on the connection once migrations finish.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Compares each expected table, then the view, with what the file actually contains. It
      // stops at the first mismatch and returns false with an Expected/Found message. It returns
      // true only if all eight objects match.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsChannelAttribute = new HashMap<String, TableInfo.Column>(4);
        // The arguments are the column name, type affinity, NOT NULL flag, position in the primary
        // key (1 for the first key column, 0 when not in the key) and default value. Here guid is
        // the only non-null key column.
        _columnsChannelAttribute.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, 1));
        _columnsChannelAttribute.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsChannelAttribute.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsChannelAttribute.put("channelGuid", new TableInfo.Column("channelGuid", "TEXT", false, 0, null, 1));
        // Empty sets mean the expected table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelAttribute = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannelAttribute = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannelAttribute = new TableInfo("ChannelAttribute", _columnsChannelAttribute, _foreignKeysChannelAttribute, _indicesChannelAttribute);
        // Reads the table as it exists in the opened file, for an equality check against the
        // expected description.
        final TableInfo _existingChannelAttribute = TableInfo.read(db, "ChannelAttribute");
        // Any difference in a column's name, type, nullability or key position fails validation.
        // Later tables are then not checked.
        if (! _infoChannelAttribute.equals(_existingChannelAttribute)) {
          return new RoomOpenHelper.ValidationResult(false, "ChannelAttribute(com.obbetix.messenger.android.data.entities.ChannelAttribute).\n"
                  + " Expected:\n" + _infoChannelAttribute + "\n"
                  + " Found:\n" + _existingChannelAttribute);
        }
        // ChannelEntity expects six columns. The two dates and the unconsumed count are nullable
        // INTEGER columns.
        final HashMap<String, TableInfo.Column> _columnsChannelEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsChannelEntity.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, 1));
        _columnsChannelEntity.put("sid", new TableInfo.Column("sid", "TEXT", false, 0, null, 1));
        _columnsChannelEntity.put("lastModifiedDate", new TableInfo.Column("lastModifiedDate", "INTEGER", false, 0, null, 1));
        _columnsChannelEntity.put("placeholderId", new TableInfo.Column("placeholderId", "TEXT", false, 0, null, 1));
        _columnsChannelEntity.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", false, 0, null, 1));
        _columnsChannelEntity.put("unconsumedMessageCount", new TableInfo.Column("unconsumedMessageCount", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannelEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannelEntity = new TableInfo("ChannelEntity", _columnsChannelEntity, _foreignKeysChannelEntity, _indicesChannelEntity);
        final TableInfo _existingChannelEntity = TableInfo.read(db, "ChannelEntity");
        if (! _infoChannelEntity.equals(_existingChannelEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ChannelEntity(com.obbetix.messenger.android.data.entities.ChannelEntity).\n"
                  + " Expected:\n" + _infoChannelEntity + "\n"
                  + " Found:\n" + _existingChannelEntity);
        }
        // MemberEntity expects six columns, including the nullable INTEGER
        // lastConsumedMessageIndex.
        final HashMap<String, TableInfo.Column> _columnsMemberEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsMemberEntity.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, 1));
        _columnsMemberEntity.put("sid", new TableInfo.Column("sid", "TEXT", false, 0, null, 1));
        _columnsMemberEntity.put("identity", new TableInfo.Column("identity", "TEXT", false, 0, null, 1));
        _columnsMemberEntity.put("lastConsumedDate", new TableInfo.Column("lastConsumedDate", "INTEGER", false, 0, null, 1));
        _columnsMemberEntity.put("lastConsumedMessageIndex", new TableInfo.Column("lastConsumedMessageIndex", "INTEGER", false, 0, null, 1));
        _columnsMemberEntity.put("channelGuid", new TableInfo.Column("channelGuid", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemberEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemberEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemberEntity = new TableInfo("MemberEntity", _columnsMemberEntity, _foreignKeysMemberEntity, _indicesMemberEntity);
        final TableInfo _existingMemberEntity = TableInfo.read(db, "MemberEntity");
        if (! _infoMemberEntity.equals(_existingMemberEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "MemberEntity(com.obbetix.messenger.android.data.entities.MemberEntity).\n"
                  + " Expected:\n" + _infoMemberEntity + "\n"
                  + " Found:\n" + _existingMemberEntity);
        }
        // MessageAttribute expects the same four columns as ChannelAttribute.
        final HashMap<String, TableInfo.Column> _columnsMessageAttribute = new HashMap<String, TableInfo.Column>(4);
        _columnsMessageAttribute.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, 1));
        _columnsMessageAttribute.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsMessageAttribute.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        _columnsMessageAttribute.put("channelGuid", new TableInfo.Column("channelGuid", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageAttribute = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageAttribute = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageAttribute = new TableInfo("MessageAttribute", _columnsMessageAttribute, _foreignKeysMessageAttribute, _indicesMessageAttribute);
        final TableInfo _existingMessageAttribute = TableInfo.read(db, "MessageAttribute");
        if (! _infoMessageAttribute.equals(_existingMessageAttribute)) {
          return new RoomOpenHelper.ValidationResult(false, "MessageAttribute(com.obbetix.messenger.android.data.entities.MessageAttribute).\n"
                  + " Expected:\n" + _infoMessageAttribute + "\n"
                  + " Found:\n" + _existingMessageAttribute);
        }
        // MessageEntity expects eight columns. The nullable index column is the one the view takes
        // the maximum of.
        final HashMap<String, TableInfo.Column> _columnsMessageEntity = new HashMap<String, TableInfo.Column>(8);
        _columnsMessageEntity.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, 1));
        _columnsMessageEntity.put("sid", new TableInfo.Column("sid", "TEXT", false, 0, null, 1));
        _columnsMessageEntity.put("authorIdentity", new TableInfo.Column("authorIdentity", "TEXT", false, 0, null, 1));
        _columnsMessageEntity.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
        _columnsMessageEntity.put("index", new TableInfo.Column("index", "INTEGER", false, 0, null, 1));
        _columnsMessageEntity.put("placeholderId", new TableInfo.Column("placeholderId", "TEXT", false, 0, null, 1));
        _columnsMessageEntity.put("channelGuid", new TableInfo.Column("channelGuid", "TEXT", false, 0, null, 1));
        _columnsMessageEntity.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageEntity = new TableInfo("MessageEntity", _columnsMessageEntity, _foreignKeysMessageEntity, _indicesMessageEntity);
        final TableInfo _existingMessageEntity = TableInfo.read(db, "MessageEntity");
        if (! _infoMessageEntity.equals(_existingMessageEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "MessageEntity(com.obbetix.messenger.android.data.entities.MessageEntity).\n"
                  + " Expected:\n" + _infoMessageEntity + "\n"
                  + " Found:\n" + _existingMessageEntity);
        }
        // MessageImage stores the image and its preview as nullable BLOB columns.
        final HashMap<String, TableInfo.Column> _columnsMessageImage = new HashMap<String, TableInfo.Column>(4);
        _columnsMessageImage.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, 1));
        _columnsMessageImage.put("image", new TableInfo.Column("image", "BLOB", false, 0, null, 1));
        _columnsMessageImage.put("imagePreview", new TableInfo.Column("imagePreview", "BLOB", false, 0, null, 1));
        _columnsMessageImage.put("messageGuid", new TableInfo.Column("messageGuid", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageImage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageImage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageImage = new TableInfo("MessageImage", _columnsMessageImage, _foreignKeysMessageImage, _indicesMessageImage);
        final TableInfo _existingMessageImage = TableInfo.read(db, "MessageImage");
        if (! _infoMessageImage.equals(_existingMessageImage)) {
          return new RoomOpenHelper.ValidationResult(false, "MessageImage(com.obbetix.messenger.android.data.entities.MessageImage).\n"
                  + " Expected:\n" + _infoMessageImage + "\n"
                  + " Found:\n" + _existingMessageImage);
        }
        // UserEntity is keyed by identity instead of guid, and online is stored as INTEGER.
        final HashMap<String, TableInfo.Column> _columnsUserEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsUserEntity.put("identity", new TableInfo.Column("identity", "TEXT", true, 1, null, 1));
        _columnsUserEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsUserEntity.put("online", new TableInfo.Column("online", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserEntity = new TableInfo("UserEntity", _columnsUserEntity, _foreignKeysUserEntity, _indicesUserEntity);
        final TableInfo _existingUserEntity = TableInfo.read(db, "UserEntity");
        if (! _infoUserEntity.equals(_existingUserEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "UserEntity(com.obbetix.messenger.android.data.entities.UserEntity).\n"
                  + " Expected:\n" + _infoUserEntity + "\n"
                  + " Found:\n" + _existingUserEntity);
        }
        // The view is checked by name and by its SQL text. Any edit to the query string in
        // createAllTables must be copied here exactly, or validation fails.
        final ViewInfo _infoChannelLastMessageCrossRef = new ViewInfo("ChannelLastMessageCrossRef", "CREATE VIEW `ChannelLastMessageCrossRef` AS select c.guid as channelGuid, m.guid as messageGuid from channelentity as c inner join messageentity as m on c.guid = m.channelGuid where m.`index`=(select max(`index`) from messageentity where channelGuid = c.guid)");
        final ViewInfo _existingChannelLastMessageCrossRef = ViewInfo.read(db, "ChannelLastMessageCrossRef");
        if (! _infoChannelLastMessageCrossRef.equals(_existingChannelLastMessageCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "ChannelLastMessageCrossRef(com.obbetix.messenger.android.data.entities.relations.ChannelLastMessageCrossRef).\n"
                  + " Expected:\n" + _infoChannelLastMessageCrossRef + "\n"
                  + " Found:\n" + _existingChannelLastMessageCrossRef);
        }
        // Every table and the view matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7a5ded2540c69efde738e779611611e9", "f956e32a451964b346b6bc707e478e88");
    // Passes the context, the file name and the RoomOpenHelper callback into the SQLite helper
    // configuration. The factory in configuration then builds the actual helper.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the database builder allowed main-thread queries, because
    // the deletes and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes run in one transaction, so if one fails, none of the tables are cleared.
      super.beginTransaction();
      // The view is not deleted because it holds no rows of its own. It empties once its source
      // tables are empty.
      _db.execSQL("DELETE FROM `ChannelAttribute`");
      _db.execSQL("DELETE FROM `ChannelEntity`");
      _db.execSQL("DELETE FROM `MemberEntity`");
      _db.execSQL("DELETE FROM `MessageAttribute`");
      _db.execSQL("DELETE FROM `MessageEntity`");
      _db.execSQL("DELETE FROM `MessageImage`");
      _db.execSQL("DELETE FROM `UserEntity`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally commits on success and rolls back on failure.
      super.endTransaction();
      // A full checkpoint writes the write-ahead log back into the main file before compaction.
      // The returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when a caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChannelDao channelDao() {
    // Fast path: once the DAO exists, it is returned without taking the lock.
    if (_channelDao != null) {
      return _channelDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, because another thread may have built the DAO between the
        // first check and acquiring the monitor.
        if(_channelDao == null) {
          _channelDao = new ChannelDao_Impl(this);
        }
        return _channelDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    // Same lazy, double-checked creation as channelDao, sharing the same lock on this instance.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Same lazy, double-checked creation for the user DAO, also locking on this instance.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
