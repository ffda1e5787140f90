/*
 * Stores and reads an activeYn flag in SQLite, keyed by an appId and userId pair. Each method
 * opens the database through RepositoryMaster and closes it in a finally block, so no connection
 * is held between calls. Errors are logged and swallowed rather than thrown: a failed write has no
 * effect, and a failed read returns null.
 */
package com.milevo.mobill.api.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milevo.mobill.api.model.ActiveSearchUnconsume;
import com.milevo.mobill.api.model.DBScheme;
import com.milevo.mobill.util.DebugLog;

import java.util.List;

class ActiveSearchUnconsumeDaoImpl implements ActiveSearchUnconsumeDao {

	private static final String TAG = "[ActiveSearchUnconsumeDaoImpl]";

	/**
	 * Positions assume the column order of "select *" on this table; only activeYnColumnIndex is
	 * read below.
	 */
	private static final int appIdColumnIndex = 0;
	private static final int userIdColumnIndex = 1;
	private static final int activeYnColumnIndex = 2;

	@Override
	public long insertOrUpdate(ActiveSearchUnconsume entity) {
		return 0;
	}

	@Override
	public void insertOrUpdate(List<ActiveSearchUnconsume> list) {
	}

	@Override
	public void insert(long appId, String userId, String activeYn) {
		SQLiteDatabase db = null;
		try {
			db = RepositoryMaster.getDatabase();

			ContentValues inputValues = new ContentValues();

			inputValues.put(DBScheme.activeSearchUnconsume_appId.getName(), appId);
			inputValues.put(DBScheme.activeSearchUnconsume_userId.getName(), userId);
			inputValues.put(DBScheme.activeSearchUnconsume_activeYn.getName(), activeYn);

			// insertOrThrow throws on a constraint violation such as a duplicate row. The catch
			// below only logs it, so the caller cannot tell that the insert failed.
			db.insertOrThrow(DBScheme.table_activeSearchUnconsume.getName(), null, inputValues);
		} catch (Exception e) {
			DebugLog.e(e);
		} finally {
			RepositoryMaster.close(db);
		}
	}

	@Override
	public void update(long appId, String userId, String activeYn) {
		SQLiteDatabase db = null;
		try {
			db = RepositoryMaster.getDatabase();

			// appId is a long and is appended directly. userId is bound, and String.valueOf turns
			// a null userId into the text "null", so such a call matches only rows that store that
			// text.
			StringBuilder whereClause = new StringBuilder();
			ContentValues inputValues = new ContentValues();

			// userId is bound as an argument instead of being embedded in the SQL
			whereClause.append(DBScheme.activeSearchUnconsume_appId.getName()).append(" = ").append(appId).append(" and ");
			whereClause.append(DBScheme.activeSearchUnconsume_userId.getName()).append(" = ?");

			inputValues.put(DBScheme.activeSearchUnconsume_activeYn.getName(), activeYn);

			// Builds a readable form of the statement for the debug log only, with the userId
			// placeholder left as "?".
			DebugLog.d("QUERY = update " + DBScheme.table_activeSearchUnconsume.getName() + " set "
					+ DBScheme.activeSearchUnconsume_activeYn.getName() + " = '"
					+ inputValues.get(DBScheme.activeSearchUnconsume_activeYn.getName()) + "' where "
					+ whereClause.toString());

			// If no row matches, zero rows change and no row is inserted.
			db.update(DBScheme.table_activeSearchUnconsume.getName(), inputValues, whereClause.toString(),
					new String[] { String.valueOf(userId) });
		} catch (Exception e) {
			DebugLog.e(e);
		} finally {
			RepositoryMaster.close(db);
		}
	}

	@Override
	public String getActiveYn(long appId, String userId) {
		SQLiteDatabase db = null;
		StringBuilder queryPhase = new StringBuilder();
		Cursor cursor = null;
		String activeYn = null;

		try {
			db = RepositoryMaster.getDatabase();

			// userId is bound as an argument instead of being embedded in the SQL
			queryPhase.append("select * from ").append(DBScheme.table_activeSearchUnconsume.getName()).append(" ");
			queryPhase.append("where ").append(DBScheme.activeSearchUnconsume_appId.getName()).append(" = ").append(appId)
					.append(" and ");
			queryPhase.append(DBScheme.activeSearchUnconsume_userId.getName()).append(" = ?;");

			DebugLog.d("QUERY = %s", queryPhase.toString());
			// The userId is bound the same way as in update, so a null userId becomes the text
			// "null".
			cursor = db.rawQuery(queryPhase.toString(), new String[] { String.valueOf(userId) });

			DebugLog.d("getActiveYn(code), count = %d", cursor.getCount());

			// Only the first matching row is read. With no match, or any exception, the method
			// returns null.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				activeYn = cursor.getString(activeYnColumnIndex);
			}
		} catch (Exception e) {
			DebugLog.e(e);
		} finally {
			// The cursor is closed before the database, so it is never left open on a closed
			// connection.
			if(cursor != null)
				cursor.close();
			RepositoryMaster.close(db);
		}

		return activeYn;
	}

}
