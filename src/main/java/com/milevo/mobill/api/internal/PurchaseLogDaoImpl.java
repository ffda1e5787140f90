/*
 * Reads and writes purchase log rows in one SQLite table through RepositoryMaster. Each public
 * instance method fetches the shared writable database, builds its SQL from DBScheme names, maps
 * result rows into PurchaseLog objects with getPurchaseLogByCursor, and closes both cursor and
 * database in its finally block, so no connection outlives a call. Failures are logged and
 * swallowed: reads then return an empty list or false, and writes return 0 or nothing. The static
 * insert, update and full-table read take an already open database and leave closing it to the
 * caller.
 */
package com.milevo.mobill.api.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.milevo.mobill.api.model.DBScheme;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

class PurchaseLogDaoImpl implements PurchaseLogDao {

    private final static String TAG = "[PurchaseLogDaoImpl]";

    /* Default data table column index */
    private static final int primaryKeyColumnIndex = 0;
    /**
     * These positions assume that select * returns the columns in the table's order, with user
     * identifier before market type, the same order insertPurchaseLog fills them in. A different
     * column order would shift every value that getPurchaseLogByCursor reads.
     */
    private static final int paymentSeqColumnIndex = 1;
    private static final int receiptColumnIndex = 2;
    private static final int signatureColumnIndex = 3;
    private static final int marketItemIdColumnIndex = 4;
    private static final int userIdentifierColumnIndex = 5;
    private static final int marketColumnIndex = 6;
    private static final int statusColumnIndex = 7;
    private static final int purchaseTimeColumnIndex = 8;

    /**
     * Returns every row whose market item id and user identifier both match. A missing database
     * gives an empty list. A null userSession throws before the query runs, and because the
     * exception is caught the result is also an empty list. A null marketItemId is bound as the
     * text "null" by String.valueOf.
     */
    @Override
    public @NonNull List<PurchaseLog> getAll(String marketItemId, UserSession userSession) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<PurchaseLog> logList = new ArrayList<PurchaseLog>();
        StringBuilder queryPhase = new StringBuilder();
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return logList;
            }
            // The table name comes from getName, while columns use the enum constant names, so
            // each DBScheme constant's name has to equal its column name.
            queryPhase.append("select * from ").append(DBScheme.tablename.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.marketitemid.name()).append(" = ?");
            queryPhase.append(" and ");
            queryPhase.append(DBScheme.useridentifier.name()).append(" = ?");
            DebugLog.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(), new String[] {
                    String.valueOf(marketItemId), String.valueOf(userSession.getUserId()) });
            DebugLog.d("getAll(marketItemId, userSession), count = %d", cursor.getCount());
            if (cursor.getCount() > 0) {
                // The cursor starts before the first row, so it is moved onto it and then advanced
                // once per row. With 3 rows the loop reads rows 0, 1 and 2, and the last
                // moveToNext just steps past the end.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i += 1) {
                    logList.add(getPurchaseLogByCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // A row that fails to map, such as a status text that PurchaseStatus.valueOf rejects,
            // ends the loop, but the rows already added are still returned: if the third of five
            // rows fails, the list holds two.
            DebugLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed after every call, so the next getDatabase call reopens it.
            RepositoryMaster.close(db);
        }
        return logList;
    }

    /**
     * This is the same read as getAll, but it matches the market item id only, so rows of every
     * user come back.
     */
    @Override
    public @NonNull List<PurchaseLog> getAllByMarketItemId(String marketItemId) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<PurchaseLog> logList = new ArrayList<PurchaseLog>();
        StringBuilder queryPhase = new StringBuilder();
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return logList;
            }
            queryPhase.append("select * from ").append(DBScheme.tablename.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.marketitemid.name()).append(" = ?");
            DebugLog.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(), new String[] { String.valueOf(marketItemId) });
            DebugLog.d("getAll(marketItemId, userSession), count = %d", cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i += 1) {
                    logList.add(getPurchaseLogByCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            RepositoryMaster.close(db);
        }
        return logList;
    }

    /**
     * Returns the rows of one user that have the given status. The status enum name is written
     * into the SQL text as a quoted literal, while the user id is bound as a parameter. A null
     * status or userSession throws inside the try, and the method then returns an empty list.
     */
    @Override
    public @NonNull List<PurchaseLog> getListBy(PurchaseStatus status, UserSession userSession) {
        List<PurchaseLog> logList = new ArrayList<PurchaseLog>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuilder queryPhase = new StringBuilder();
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return logList;
            }
            queryPhase.append("select * from ").append(DBScheme.tablename.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.status.name()).append(" = '")
                    .append(status.name());
            queryPhase.append("' and ");
            queryPhase.append(DBScheme.useridentifier.name()).append(" = ?");
            DebugLog.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(),
                    new String[] { String.valueOf(userSession.getUserId()) });
            DebugLog.d("getListBy(status, userSession), count = %d", cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i += 1) {
                    logList.add(getPurchaseLogByCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            RepositoryMaster.close(db);
        }
        return logList;
    }

    /**
     * Counts the rows that have the same payment sequence to choose the write. A count of zero
     * means insert, and the result is the new row id. Otherwise every matching row is overwritten,
     * and the result is the number of rows changed. The result stays 0 when the database is
     * missing or any step throws, including a failed insert, because insertOrThrow raises an
     * exception instead of returning -1.
     */
    @Override
    public long insertOrUpdate(PurchaseLog purchaseLog) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        long result = 0;
        StringBuilder queryPhase = new StringBuilder();
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return result;
            }
            queryPhase.append(" select count(primarykey) from ")
                    .append(DBScheme.tablename.getName());
            queryPhase.append(" where ").append(DBScheme.paymentseq.name()).append(" = ?");
            DebugLog.d("insertOrUpdate ; QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(),
                    new String[] { String.valueOf(purchaseLog.getPaymentSeq()) });
            // A count query yields exactly one row, so moveToFirst followed by getInt(0) reads the
            // count.
            cursor.moveToFirst();
            int totalElements = cursor.getInt(0);
            if (totalElements == 0) {
                result = insertPurchaseLog(db, purchaseLog);
            }
            else {
                result = updatePurchaseLog(db, purchaseLog);
            }
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            RepositoryMaster.close(db);
        }
        return result;
    }

    /**
     * Chooses insert or update for each element by looking up its primary key, not its payment
     * sequence. A found row is then written through updatePurchaseLog, which matches on payment
     * sequence. All elements share one open database and no transaction, so an exception stops at
     * that element and the writes before it stay. An empty list only opens and closes the
     * database.
     */
    @Override
    public void insertOrUpdate(List<PurchaseLog> logList) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuilder queryPhase = new StringBuilder();
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return;
            }
            queryPhase.append(" select * from ").append(DBScheme.tablename.getName());
            // Each element's primary key is appended to this prefix as a number literal, so the
            // prefix is built once outside the loop.
            queryPhase.append(" where ").append(DBScheme.primarykey.name()).append(" = ");
            for (PurchaseLog purchaseLog : logList) {
                DebugLog.d(" ; QUERY = %s", queryPhase.toString());
                // The previous element's cursor is closed before a new query replaces it; the last
                // cursor is closed in finally.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = db.rawQuery(queryPhase.toString() + purchaseLog.getPrimaryKey(), null);
                if (cursor.getCount() > 0) {
                    updatePurchaseLog(db, purchaseLog);
                }
                else {
                    insertPurchaseLog(db, purchaseLog);
                }
            }
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            RepositoryMaster.close(db);
        }
    }

    /**
     * Removes every row with this payment sequence. execSQL reports no count, so a call that
     * matches no row gives no sign of it.
     */
    @Override
    public void delete(String paymentSeq) {
        SQLiteDatabase db = null;
        StringBuilder queryPhase = new StringBuilder();
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return;
            }
            queryPhase.append("delete from ").append(DBScheme.tablename.getName());
            queryPhase.append(" where ").append(DBScheme.paymentseq.name()).append(" = ?;");
            DebugLog.d("delete(paymentSeq) ; QUERY = %s", queryPhase.toString());
            db.execSQL(queryPhase.toString(), new Object[] { String.valueOf(paymentSeq) });
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            RepositoryMaster.close(db);
        }
    }

    /**
     * Changes only the status column of every row with this payment sequence. The enum name goes
     * into the SQL text, while the sequence is bound as a parameter.
     */
    @Override
    public void update(String paymentSeq, PurchaseStatus status) {
        SQLiteDatabase db = null;
        StringBuilder queryPhase = new StringBuilder();
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return;
            }
            queryPhase.append("update ").append(DBScheme.tablename.getName());
            queryPhase.append(" set status = '").append(status.name()).append("'");
            queryPhase.append(" where paymentseq = ?;");
            DebugLog.d("QUERY = %s", queryPhase.toString());
            db.execSQL(queryPhase.toString(), new Object[] { String.valueOf(paymentSeq) });
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            RepositoryMaster.close(db);
        }
    }

    /**
     * Returns true when at least one row matches both the market item id and the user. A missing
     * database or any exception returns false, because totalElements then stays 0.
     */
    @Override
    public boolean hasElement(String marketItemId, UserSession userSession) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        StringBuilder queryPhase = new StringBuilder();
        int totalElements = 0;
        try {
            db = RepositoryMaster.getDatabase();
            if (db == null) {
                return false;
            }
            queryPhase.append("select count(primarykey) from ")
                    .append(DBScheme.tablename.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.marketitemid.name()).append(" = ?");
            queryPhase.append(" and ");
            queryPhase.append(DBScheme.useridentifier.name()).append(" = ?");
            DebugLog.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(), new String[] {
                    String.valueOf(marketItemId), String.valueOf(userSession.getUserId()) });
            cursor.moveToFirst();
            totalElements = cursor.getInt(0);
            DebugLog.d("hasElement, count = %d", totalElements);
        } catch (Exception e) {
            DebugLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            RepositoryMaster.close(db);
        }
        return (totalElements > 0) ? true : false;
    }

    /**
     * Writes one new row from purchaseLog, lets the database assign the primary key, and returns
     * the new row id. The caller supplies db and closes it. insertOrThrow raises SQLException when
     * the insert fails, and the instance callers catch it. Market and status are stored as their
     * enum names, and getPurchaseLogByCursor turns the status back into an enum with
     * PurchaseStatus.valueOf.
     */
    public static long insertPurchaseLog(SQLiteDatabase db, PurchaseLog purchaseLog) {
        ContentValues inputValues = new ContentValues();
        inputValues.put(DBScheme.paymentseq.name(), purchaseLog.getPaymentSeq());
        inputValues.put(DBScheme.receipt.name(), purchaseLog.getReceipt());
        inputValues.put(DBScheme.signature.name(), purchaseLog.getSignature());
        inputValues.put(DBScheme.marketitemid.name(), purchaseLog.getMarketItemId());
        inputValues.put(DBScheme.useridentifier.name(), purchaseLog.getUserSession().getUserId());
        inputValues.put(DBScheme.markettype.name(), purchaseLog.getMarket().name());
        inputValues.put(DBScheme.status.name(), purchaseLog.getStatus().name());
        inputValues.put(DBScheme.purchasetime.name(), purchaseLog.getPurchaseTime());
        // This line only logs the values; the real write below passes inputValues, not this text.
        DebugLog.d("QUERY = insert into " + DBScheme.tablename.getName() + "("
                + DBScheme.paymentseq.name() + ", "
                + DBScheme.receipt.name() + ", "
                + DBScheme.signature.name() + ", "
                + DBScheme.marketitemid.name() + ", "
                + DBScheme.useridentifier.name() + ", "
                + DBScheme.markettype.name() + ", "
                + DBScheme.status.name() + ", "
                + DBScheme.purchasetime.name() + ")values ("
                + inputValues.get(DBScheme.paymentseq.name()) + ", "
                + inputValues.get(DBScheme.receipt.name()) + ", "
                + inputValues.get(DBScheme.signature.name()) + ", "
                + inputValues.get(DBScheme.marketitemid.name()) + ", "
                + inputValues.get(DBScheme.useridentifier.name()) + ", "
                + inputValues.get(DBScheme.markettype.name()) + ", "
                + inputValues.get(DBScheme.status.name()) + ", "
                + inputValues.get(DBScheme.purchasetime.name()) + ");");
        return db.insertOrThrow(DBScheme.tablename.getName(), null, inputValues);
    }

    /**
     * Overwrites every column except the primary key on the row with the same payment sequence,
     * the row that insertOrUpdate(PurchaseLog) finds. Returns the number of rows changed, which is
     * 0 when no row matches.
     */
    public static int updatePurchaseLog(SQLiteDatabase db, PurchaseLog purchaseLog) {
        ContentValues inputValues = new ContentValues();
        inputValues.put(DBScheme.paymentseq.name(), purchaseLog.getPaymentSeq());
        inputValues.put(DBScheme.receipt.name(), purchaseLog.getReceipt());
        inputValues.put(DBScheme.signature.name(), purchaseLog.getSignature());
        inputValues.put(DBScheme.marketitemid.name(), purchaseLog.getMarketItemId());
        inputValues.put(DBScheme.useridentifier.name(), purchaseLog.getUserSession().getUserId());
        inputValues.put(DBScheme.markettype.name(), purchaseLog.getMarket().name());
        inputValues.put(DBScheme.status.name(), purchaseLog.getStatus().name());
        inputValues.put(DBScheme.purchasetime.name(), purchaseLog.getPurchaseTime());
        DebugLog.d("QUERY = update " + DBScheme.tablename.getName() + "set ("
                + inputValues.get(DBScheme.primarykey.name()) + ", "
                + inputValues.get(DBScheme.paymentseq.name()) + ", "
                + inputValues.get(DBScheme.receipt.name()) + ", "
                + inputValues.get(DBScheme.signature.name()) + ", "
                + inputValues.get(DBScheme.marketitemid.name()) + ", "
                + inputValues.get(DBScheme.useridentifier.name()) + ", "
                + inputValues.get(DBScheme.markettype.name()) + ", "
                + inputValues.get(DBScheme.status.name()) + ", "
                + inputValues.get(DBScheme.purchasetime.name()) + ");");
        // The payment sequence is both written and used in the where clause, so the row keeps its
        // sequence and its primary key.
        return db.update(DBScheme.tablename.getName(), inputValues,
                DBScheme.paymentseq.name() + " = ?", new String[] { String.valueOf(purchaseLog.getPaymentSeq()) });
    }

    /**
     * Reads the whole table with the caller's db and leaves that database open. It returns null
     * when the query throws SQLException and an empty list for an empty table. A row that fails
     * mapping throws out of this method.
     */
    public static List<PurchaseLog> getAllPurchaseLog(SQLiteDatabase db) {
        String query = "SELECT * FROM " + DBScheme.tablename.getName();
        Cursor cursor = null;
        List<PurchaseLog> purchaseLogs = null;
        try {
            DebugLog.d("QUERY=%s", query);
            cursor = db.rawQuery(query, null);
        } catch (SQLException e) {
            DebugLog.e(e);
        }
        if (cursor != null) {
            purchaseLogs = new ArrayList<PurchaseLog>();
            // A fresh cursor sits before the first row, so moveToNext both advances and ends the
            // loop at the end without a count check.
            while (cursor.moveToNext()) {
                purchaseLogs.add(getPurchaseLogByCursor(cursor));
            }
            cursor.close();
        }
        return purchaseLogs;
    }

    /**
     * Maps the cursor's current row by fixed column position. The user session is rebuilt from the
     * stored user identifier alone, with null as its first argument. PurchaseStatus.valueOf throws
     * IllegalArgumentException for text that is not a constant name, and NullPointerException for
     * a null column.
     */
    private static PurchaseLog getPurchaseLogByCursor(Cursor cursor) {
        int primaryKey = cursor.getInt(primaryKeyColumnIndex);
        String paymentSeq = cursor.getString(paymentSeqColumnIndex);
        String receipt = cursor.getString(receiptColumnIndex);
        String signature = cursor.getString(signatureColumnIndex);
        String marketItemId = cursor.getString(marketItemIdColumnIndex);
        String market = cursor.getString(marketColumnIndex);
        String userIdentifier = cursor.getString(userIdentifierColumnIndex);
        String status = cursor.getString(statusColumnIndex);
        Long purchaseTime = cursor.getLong(purchaseTimeColumnIndex);
        return new PurchaseLog(primaryKey, paymentSeq, receipt, signature,
                market, marketItemId, new UserSession(null, userIdentifier),
                PurchaseStatus.valueOf(status), purchaseTime);
    }

}
