package info.obvobex.driverapp.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Room-backed implementation of PendingFormDao for the PendingForm table. All blocking methods run
 * on the caller's thread. Each write is wrapped in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingFormDao_Impl implements PendingFormDao {
  // Every adapter and statement below is bound to this database and shares its connection pool.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PendingForm> __insertionAdapterOfPendingForm;

  private final EntityDeletionOrUpdateAdapter<PendingForm> __deletionAdapterOfPendingForm;

  private final EntityDeletionOrUpdateAdapter<PendingForm> __updateAdapterOfPendingForm;

  // This statement is compiled once and reused across calls via acquire and release. The calls are
  // not thread-confined, so every use must hand it back.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCompletedForJob;

  public PendingFormDao_Impl(final RoomDatabase db) {
    this.__db = db;
    // Used by insert. The bind order below must match the column list in the SQL.
    this.__insertionAdapterOfPendingForm = new EntityInsertionAdapter<PendingForm>(db) {
      @Override
      public String createQuery() {
        // A zero id is turned into NULL by nullif, so SQLite assigns a fresh row id. Any other id
        // is written as given. With OR REPLACE, a row already holding that id is deleted and the
        // new one inserted in its place. For example, id 0 adds a new row, while id 7 overwrites
        // row 7 if it exists.
        return "INSERT OR REPLACE INTO `PendingForm` (`id`,`responseId`,`formId`,`formTitle`,`currentPage`,`responses`,`localJobId`,`customEventGUID`,`timestamp`,`completed`,`readyToSend`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final PendingForm value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getResponseId());
        stmt.bindLong(3, value.getFormId());
        // Nullable text columns are bound as SQL NULL rather than an empty string, so null
        // survives a round trip.
        if (value.getFormTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFormTitle());
        }
        stmt.bindLong(5, value.getCurrentPage());
        if (value.getResponses() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getResponses());
        }
        if (value.getLocalJobId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLocalJobId());
        }
        if (value.getCustomEventGUID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCustomEventGUID());
        }
        stmt.bindLong(9, value.getTimestamp());
        // Booleans are stored as 1 or 0 because the queries below match completed = 1 and
        // completed = 0 literally.
        final int _tmp = value.getCompleted() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        final int _tmp_1 = value.getReadyToSend() ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
      }
    };
    this.__deletionAdapterOfPendingForm = new EntityDeletionOrUpdateAdapter<PendingForm>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PendingForm` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final PendingForm value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update writes every column, so fields left unset on the passed object overwrite stored
    // values.
    this.__updateAdapterOfPendingForm = new EntityDeletionOrUpdateAdapter<PendingForm>(db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as the new value and in the WHERE clause, with the same getId()
        // result, so an update never moves a row to another key. If no row has that id, nothing
        // changes and no error is raised. OR ABORT makes a constraint violation undo only this
        // statement before the exception propagates.
        return "UPDATE OR ABORT `PendingForm` SET `id` = ?,`responseId` = ?,`formId` = ?,`formTitle` = ?,`currentPage` = ?,`responses` = ?,`localJobId` = ?,`customEventGUID` = ?,`timestamp` = ?,`completed` = ?,`readyToSend` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final PendingForm value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getResponseId());
        stmt.bindLong(3, value.getFormId());
        if (value.getFormTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFormTitle());
        }
        stmt.bindLong(5, value.getCurrentPage());
        if (value.getResponses() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getResponses());
        }
        if (value.getLocalJobId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLocalJobId());
        }
        if (value.getCustomEventGUID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCustomEventGUID());
        }
        stmt.bindLong(9, value.getTimestamp());
        final int _tmp = value.getCompleted() ? 1 : 0;
        stmt.bindLong(10, _tmp);
        final int _tmp_1 = value.getReadyToSend() ? 1 : 0;
        stmt.bindLong(11, _tmp_1);
        // This must stay equal to parameter 1. Binding a different value here would make the
        // update rewrite one row's key with another's data.
        stmt.bindLong(12, value.getId());
      }
    };
    this.__preparedStmtOfDeleteCompletedForJob = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Only completed rows are removed. An in-progress form for the same job and form is kept,
        // so a new fill can continue after an old completed one is cleared.
        final String _query = "DELETE FROM PendingForm WHERE localJobId = ? AND formId = ? AND completed = 1";
        return _query;
      }
    };
  }

  @Override
  public long insert(final PendingForm pendingForm) {
    // Blocking DAO calls must not run inside a suspending transaction on the current thread; this
    // check throws instead of risking a deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite ends up using. For an input id of 0 this is the newly assigned
      // id, which the passed object does not receive. Callers must use the returned value.
      final long _result = __insertionAdapterOfPendingForm.insertAndReturnId(pendingForm);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If setTransactionSuccessful was not reached because the bind or insert threw, ending the
      // transaction rolls the write back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PendingForm pendingForm) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the id is used to find the row; every other field of the passed object is ignored. No
      // row with that id means nothing is deleted.
      __deletionAdapterOfPendingForm.handle(pendingForm);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PendingForm pendingForm) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPendingForm.handle(pendingForm);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCompletedForJob(final long jobLocalId, final long surveyID) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken from the pool once per call. It is bound before the
    // transaction starts and handed back in the finally block, even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCompletedForJob.acquire();
    // Statement arguments are numbered from 1, in the order of the placeholders in the SQL.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, jobLocalId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, surveyID);
    __db.beginTransaction();
    try {
      // The return count is dropped. Zero matching rows is not an error and leaves the table
      // unchanged.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends. Releasing it while another thread
      // could acquire and rebind it would corrupt the arguments of a running delete.
      __preparedStmtOfDeleteCompletedForJob.release(_stmt);
    }
  }

  @Override
  public List<PendingForm> getAllFromJob(final long jobId) {
    // Every row whose localJobId equals jobId is returned, completed or not, in no guaranteed
    // order. Rows with a NULL localJobId never match.
    final String _sql = "SELECT * FROM PendingForm WHERE localJobId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so SELECT * works whatever the table's column order is. A
      // renamed or missing column throws here rather than reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseId");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfFormTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "formTitle");
      final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
      final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfCustomEventGUID = CursorUtil.getColumnIndexOrThrow(_cursor, "customEventGUID");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfReadyToSend = CursorUtil.getColumnIndexOrThrow(_cursor, "readyToSend");
      // getCount only sizes the list up front. An empty result gives an empty list, never null.
      final List<PendingForm> _result = new ArrayList<PendingForm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PendingForm _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpResponseId;
        _tmpResponseId = _cursor.getLong(_cursorIndexOfResponseId);
        final long _tmpFormId;
        _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        final String _tmpFormTitle;
        if (_cursor.isNull(_cursorIndexOfFormTitle)) {
          _tmpFormTitle = null;
        } else {
          _tmpFormTitle = _cursor.getString(_cursorIndexOfFormTitle);
        }
        final int _tmpCurrentPage;
        // currentPage is written with bindLong but read back as an int.
        _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
        final String _tmpResponses;
        if (_cursor.isNull(_cursorIndexOfResponses)) {
          _tmpResponses = null;
        } else {
          _tmpResponses = _cursor.getString(_cursorIndexOfResponses);
        }
        final Long _tmpLocalJobId;
        // The isNull check is needed because getLong on a NULL column returns 0. Without it, a
        // form with no job would come back with localJobId 0 instead of null, and would look like
        // it belonged to job 0.
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final String _tmpCustomEventGUID;
        if (_cursor.isNull(_cursorIndexOfCustomEventGUID)) {
          _tmpCustomEventGUID = null;
        } else {
          _tmpCustomEventGUID = _cursor.getString(_cursorIndexOfCustomEventGUID);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final boolean _tmpCompleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        // Any nonzero value reads as true. The SQL filters compare with exactly 1 or 0, though. A
        // stored 2 would map to completed here, yet getAllCompleted and deleteCompletedForJob
        // would skip it. That is why the bind side only ever writes 1 or 0.
        _tmpCompleted = _tmp != 0;
        final boolean _tmpReadyToSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadyToSend);
        _tmpReadyToSend = _tmp_1 != 0;
        // Arguments must follow the PendingForm constructor order; several are longs or Strings,
        // so a swap would still compile.
        _item = new PendingForm(_tmpId,_tmpResponseId,_tmpFormId,_tmpFormTitle,_tmpCurrentPage,_tmpResponses,_tmpLocalJobId,_tmpCustomEventGUID,_tmpTimestamp,_tmpCompleted,_tmpReadyToSend);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query object goes back to the pool, so the pooled object
      // is never reused while its cursor is open.
      _statement.release();
    }
  }

  @Override
  public List<PendingForm> getAllCompleted() {
    // The query has no parameters, hence an argument count of 0.
    final String _sql = "SELECT * FROM PendingForm WHERE completed = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseId");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfFormTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "formTitle");
      final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
      final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfCustomEventGUID = CursorUtil.getColumnIndexOrThrow(_cursor, "customEventGUID");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfReadyToSend = CursorUtil.getColumnIndexOrThrow(_cursor, "readyToSend");
      final List<PendingForm> _result = new ArrayList<PendingForm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PendingForm _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpResponseId;
        _tmpResponseId = _cursor.getLong(_cursorIndexOfResponseId);
        final long _tmpFormId;
        _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        final String _tmpFormTitle;
        if (_cursor.isNull(_cursorIndexOfFormTitle)) {
          _tmpFormTitle = null;
        } else {
          _tmpFormTitle = _cursor.getString(_cursorIndexOfFormTitle);
        }
        final int _tmpCurrentPage;
        _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
        final String _tmpResponses;
        if (_cursor.isNull(_cursorIndexOfResponses)) {
          _tmpResponses = null;
        } else {
          _tmpResponses = _cursor.getString(_cursorIndexOfResponses);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final String _tmpCustomEventGUID;
        if (_cursor.isNull(_cursorIndexOfCustomEventGUID)) {
          _tmpCustomEventGUID = null;
        } else {
          _tmpCustomEventGUID = _cursor.getString(_cursorIndexOfCustomEventGUID);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final boolean _tmpCompleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        _tmpCompleted = _tmp != 0;
        final boolean _tmpReadyToSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadyToSend);
        _tmpReadyToSend = _tmp_1 != 0;
        _item = new PendingForm(_tmpId,_tmpResponseId,_tmpFormId,_tmpFormTitle,_tmpCurrentPage,_tmpResponses,_tmpLocalJobId,_tmpCustomEventGUID,_tmpTimestamp,_tmpCompleted,_tmpReadyToSend);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<PendingForm>> getAllFromJobAsFlow(final long jobId) {
    final String _sql = "SELECT * FROM PendingForm WHERE localJobId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, jobId);
    // The flow re-runs the query each time the PendingForm table is invalidated by a write through
    // this database. The same bound statement is reused for every run, so jobId is fixed when the
    // flow is created.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"PendingForm"}, new Callable<List<PendingForm>>() {
      @Override
      public List<PendingForm> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseId");
          final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
          final int _cursorIndexOfFormTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "formTitle");
          final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
          final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
          final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
          final int _cursorIndexOfCustomEventGUID = CursorUtil.getColumnIndexOrThrow(_cursor, "customEventGUID");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfReadyToSend = CursorUtil.getColumnIndexOrThrow(_cursor, "readyToSend");
          final List<PendingForm> _result = new ArrayList<PendingForm>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PendingForm _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpResponseId;
            _tmpResponseId = _cursor.getLong(_cursorIndexOfResponseId);
            final long _tmpFormId;
            _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
            final String _tmpFormTitle;
            if (_cursor.isNull(_cursorIndexOfFormTitle)) {
              _tmpFormTitle = null;
            } else {
              _tmpFormTitle = _cursor.getString(_cursorIndexOfFormTitle);
            }
            final int _tmpCurrentPage;
            _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
            final String _tmpResponses;
            if (_cursor.isNull(_cursorIndexOfResponses)) {
              _tmpResponses = null;
            } else {
              _tmpResponses = _cursor.getString(_cursorIndexOfResponses);
            }
            final Long _tmpLocalJobId;
            if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
              _tmpLocalJobId = null;
            } else {
              _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
            }
            final String _tmpCustomEventGUID;
            if (_cursor.isNull(_cursorIndexOfCustomEventGUID)) {
              _tmpCustomEventGUID = null;
            } else {
              _tmpCustomEventGUID = _cursor.getString(_cursorIndexOfCustomEventGUID);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final boolean _tmpCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCompleted);
            _tmpCompleted = _tmp != 0;
            final boolean _tmpReadyToSend;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfReadyToSend);
            _tmpReadyToSend = _tmp_1 != 0;
            _item = new PendingForm(_tmpId,_tmpResponseId,_tmpFormId,_tmpFormTitle,_tmpCurrentPage,_tmpResponses,_tmpLocalJobId,_tmpCustomEventGUID,_tmpTimestamp,_tmpCompleted,_tmpReadyToSend);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays bound for the next re-query.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when this callable is collected, not after each run.
        // Releasing it in call() would hand a pooled statement back while later emissions still
        // need it.
        _statement.release();
      }
    });
  }

  @Override
  public List<PendingForm> getFromJobNotCompleted(final long localJobId) {
    // Only forms not yet completed for the job are returned, so finished forms waiting in the
    // table are excluded.
    final String _sql = "SELECT * FROM PendingForm WHERE localJobId = ? AND completed = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localJobId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseId");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfFormTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "formTitle");
      final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
      final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfCustomEventGUID = CursorUtil.getColumnIndexOrThrow(_cursor, "customEventGUID");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfReadyToSend = CursorUtil.getColumnIndexOrThrow(_cursor, "readyToSend");
      final List<PendingForm> _result = new ArrayList<PendingForm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PendingForm _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpResponseId;
        _tmpResponseId = _cursor.getLong(_cursorIndexOfResponseId);
        final long _tmpFormId;
        _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        final String _tmpFormTitle;
        if (_cursor.isNull(_cursorIndexOfFormTitle)) {
          _tmpFormTitle = null;
        } else {
          _tmpFormTitle = _cursor.getString(_cursorIndexOfFormTitle);
        }
        final int _tmpCurrentPage;
        _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
        final String _tmpResponses;
        if (_cursor.isNull(_cursorIndexOfResponses)) {
          _tmpResponses = null;
        } else {
          _tmpResponses = _cursor.getString(_cursorIndexOfResponses);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final String _tmpCustomEventGUID;
        if (_cursor.isNull(_cursorIndexOfCustomEventGUID)) {
          _tmpCustomEventGUID = null;
        } else {
          _tmpCustomEventGUID = _cursor.getString(_cursorIndexOfCustomEventGUID);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final boolean _tmpCompleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        _tmpCompleted = _tmp != 0;
        final boolean _tmpReadyToSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadyToSend);
        _tmpReadyToSend = _tmp_1 != 0;
        _item = new PendingForm(_tmpId,_tmpResponseId,_tmpFormId,_tmpFormTitle,_tmpCurrentPage,_tmpResponses,_tmpLocalJobId,_tmpCustomEventGUID,_tmpTimestamp,_tmpCompleted,_tmpReadyToSend);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up the open form for a given job and form id. Returns null if none is open.
  @Override
  public PendingForm getSinglePendingFormFromJobNotCompleted(final long localJobId,
      final long formId) {
    // This can return a form that is still open even when a completed one exists for the same job
    // and form.
    final String _sql = "SELECT * FROM PendingForm WHERE localJobId = ? AND formId = ? AND completed = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localJobId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseId");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfFormTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "formTitle");
      final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
      final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfCustomEventGUID = CursorUtil.getColumnIndexOrThrow(_cursor, "customEventGUID");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfReadyToSend = CursorUtil.getColumnIndexOrThrow(_cursor, "readyToSend");
      final PendingForm _result;
      // Only the first matching row is read. Without ORDER BY, which row comes first is not
      // defined if several forms match. No match returns null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpResponseId;
        _tmpResponseId = _cursor.getLong(_cursorIndexOfResponseId);
        final long _tmpFormId;
        _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        final String _tmpFormTitle;
        if (_cursor.isNull(_cursorIndexOfFormTitle)) {
          _tmpFormTitle = null;
        } else {
          _tmpFormTitle = _cursor.getString(_cursorIndexOfFormTitle);
        }
        final int _tmpCurrentPage;
        _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
        final String _tmpResponses;
        if (_cursor.isNull(_cursorIndexOfResponses)) {
          _tmpResponses = null;
        } else {
          _tmpResponses = _cursor.getString(_cursorIndexOfResponses);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final String _tmpCustomEventGUID;
        if (_cursor.isNull(_cursorIndexOfCustomEventGUID)) {
          _tmpCustomEventGUID = null;
        } else {
          _tmpCustomEventGUID = _cursor.getString(_cursorIndexOfCustomEventGUID);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final boolean _tmpCompleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        _tmpCompleted = _tmp != 0;
        final boolean _tmpReadyToSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadyToSend);
        _tmpReadyToSend = _tmp_1 != 0;
        _result = new PendingForm(_tmpId,_tmpResponseId,_tmpFormId,_tmpFormTitle,_tmpCurrentPage,_tmpResponses,_tmpLocalJobId,_tmpCustomEventGUID,_tmpTimestamp,_tmpCompleted,_tmpReadyToSend);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PendingForm getSinglePendingFormFromJob(final long localJobId, final long formId) {
    // Unlike the query above, this matches completed and open rows alike. When both exist, either
    // may be returned.
    final String _sql = "SELECT * FROM PendingForm WHERE localJobId = ? AND formId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localJobId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseId");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfFormTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "formTitle");
      final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
      final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfCustomEventGUID = CursorUtil.getColumnIndexOrThrow(_cursor, "customEventGUID");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfReadyToSend = CursorUtil.getColumnIndexOrThrow(_cursor, "readyToSend");
      final PendingForm _result;
      // Only the first row is read; the rest are ignored. An empty result returns null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpResponseId;
        _tmpResponseId = _cursor.getLong(_cursorIndexOfResponseId);
        final long _tmpFormId;
        _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        final String _tmpFormTitle;
        if (_cursor.isNull(_cursorIndexOfFormTitle)) {
          _tmpFormTitle = null;
        } else {
          _tmpFormTitle = _cursor.getString(_cursorIndexOfFormTitle);
        }
        final int _tmpCurrentPage;
        _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
        final String _tmpResponses;
        if (_cursor.isNull(_cursorIndexOfResponses)) {
          _tmpResponses = null;
        } else {
          _tmpResponses = _cursor.getString(_cursorIndexOfResponses);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final String _tmpCustomEventGUID;
        if (_cursor.isNull(_cursorIndexOfCustomEventGUID)) {
          _tmpCustomEventGUID = null;
        } else {
          _tmpCustomEventGUID = _cursor.getString(_cursorIndexOfCustomEventGUID);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final boolean _tmpCompleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        _tmpCompleted = _tmp != 0;
        final boolean _tmpReadyToSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadyToSend);
        _tmpReadyToSend = _tmp_1 != 0;
        _result = new PendingForm(_tmpId,_tmpResponseId,_tmpFormId,_tmpFormTitle,_tmpCurrentPage,_tmpResponses,_tmpLocalJobId,_tmpCustomEventGUID,_tmpTimestamp,_tmpCompleted,_tmpReadyToSend);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PendingForm getById(final long id) {
    // Returns null when no row has this id. If the id was produced by insert, this reads back
    // exactly what was stored there.
    final String _sql = "SELECT * FROM PendingForm WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfResponseId = CursorUtil.getColumnIndexOrThrow(_cursor, "responseId");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfFormTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "formTitle");
      final int _cursorIndexOfCurrentPage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentPage");
      final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
      final int _cursorIndexOfLocalJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "localJobId");
      final int _cursorIndexOfCustomEventGUID = CursorUtil.getColumnIndexOrThrow(_cursor, "customEventGUID");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfReadyToSend = CursorUtil.getColumnIndexOrThrow(_cursor, "readyToSend");
      final PendingForm _result;
      // At most one row is read, so duplicate ids, if any existed, would be invisible here.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpResponseId;
        _tmpResponseId = _cursor.getLong(_cursorIndexOfResponseId);
        final long _tmpFormId;
        _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        final String _tmpFormTitle;
        if (_cursor.isNull(_cursorIndexOfFormTitle)) {
          _tmpFormTitle = null;
        } else {
          _tmpFormTitle = _cursor.getString(_cursorIndexOfFormTitle);
        }
        final int _tmpCurrentPage;
        _tmpCurrentPage = _cursor.getInt(_cursorIndexOfCurrentPage);
        final String _tmpResponses;
        if (_cursor.isNull(_cursorIndexOfResponses)) {
          _tmpResponses = null;
        } else {
          _tmpResponses = _cursor.getString(_cursorIndexOfResponses);
        }
        final Long _tmpLocalJobId;
        if (_cursor.isNull(_cursorIndexOfLocalJobId)) {
          _tmpLocalJobId = null;
        } else {
          _tmpLocalJobId = _cursor.getLong(_cursorIndexOfLocalJobId);
        }
        final String _tmpCustomEventGUID;
        if (_cursor.isNull(_cursorIndexOfCustomEventGUID)) {
          _tmpCustomEventGUID = null;
        } else {
          _tmpCustomEventGUID = _cursor.getString(_cursorIndexOfCustomEventGUID);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final boolean _tmpCompleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        _tmpCompleted = _tmp != 0;
        final boolean _tmpReadyToSend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReadyToSend);
        _tmpReadyToSend = _tmp_1 != 0;
        _result = new PendingForm(_tmpId,_tmpResponseId,_tmpFormId,_tmpFormTitle,_tmpCurrentPage,_tmpResponses,_tmpLocalJobId,_tmpCustomEventGUID,_tmpTimestamp,_tmpCompleted,_tmpReadyToSend);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every PendingForm field maps straight onto an SQLite type, so no type converters are needed
  // and the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
