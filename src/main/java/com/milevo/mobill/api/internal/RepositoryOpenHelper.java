/*
 * Creates and migrates the SQLite schema for purchase logs and for the active-search-unconsume
 * table. SQLiteOpenHelper calls onCreate when the database file is new, and that builds both
 * tables from DBScheme column definitions. It calls onUpgrade when the stored version is lower
 * than the one given to the constructor. That path only rebuilds the purchase-log table: it reads
 * every row, drops the table, recreates it with the current columns and reinserts the saved rows.
 * The other table is left as it is on upgrade.
 */
package com.milevo.mobill.api.internal;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milevo.mobill.api.model.DBScheme;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.util.DebugLog;

import java.util.List;

class RepositoryOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "[" + RepositoryOpenHelper.class.getSimpleName() + "]";

    RepositoryOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        DebugLog.d("constructor() : database name = %s, version = %d", name, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.d("onCreate() : database version = %d", db.getVersion());
        // Both statements use "create table if not exists", so calling this on a database that
        // already has the tables changes nothing.
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.d("onUpgrade() : database version = %d -> %d", oldVersion, newVersion);
        // The upgrade ignores the two version numbers, so every upgrade, from any version, takes
        // the same read, drop, recreate and reinsert path.
        syncDatabase(db);
    }

    private synchronized void createAllTables(SQLiteDatabase db) {
        createPurchaseLogTables(db);
        createActiveSearchUnconsumeTables(db);
    }

    /**
     * Returns false, without rethrowing, if execSQL throws SQLException. For example, the
     * statement reads "create table if not exists <table> ( primarykey <type> PRIMARY KEY
     * AUTOINCREMENT, paymentseq <type>, ..., purchasetime <type>);". Column names come from the
     * enum constant's name(), while the table name comes from getName().
     */
    private synchronized boolean createPurchaseLogTables(SQLiteDatabase db) {
        boolean isCreateSuccess = true;
        StringBuilder queryPhase = new StringBuilder();
        queryPhase.append("create table if not exists ").append(DBScheme.tablename.getName());
        queryPhase.append(" ( ");
        // SQLite allows AUTOINCREMENT only on an INTEGER PRIMARY KEY, so DBScheme.primarykey's
        // type has to be INTEGER or the create fails.
        queryPhase.append(DBScheme.primarykey.name()).append(" ").append(DBScheme.primarykey.getType()).append(" PRIMARY KEY AUTOINCREMENT");
        queryPhase.append(", ");
        queryPhase.append(DBScheme.paymentseq.name()).append(" ").append(DBScheme.paymentseq.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.receipt.name()).append(" ").append(DBScheme.receipt.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.signature.name()).append(" ").append(DBScheme.signature.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.marketitemid.name()).append(" ").append(DBScheme.marketitemid.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.useridentifier.name()).append(" ").append(DBScheme.useridentifier.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.markettype.name()).append(" ").append(DBScheme.markettype.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.status.name()).append(" ").append(DBScheme.status.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.purchasetime.name()).append(" ").append(DBScheme.purchasetime.getType());
        queryPhase.append(");");
        try {
            DebugLog.d("QUERY=%s", queryPhase.toString());
            db.execSQL(queryPhase.toString());
        } catch (SQLException e) {
            DebugLog.e(e);
            isCreateSuccess = false;
        }
        return isCreateSuccess;
    }

    /**
     * Column names here come from getName(), not name(). The composite key on app id and user id
     * allows at most one row per pair of those values.
     */
    private synchronized boolean createActiveSearchUnconsumeTables(SQLiteDatabase db) {
        boolean isCreateSuccess = true;
        StringBuilder queryPhase = new StringBuilder();
        queryPhase.append("create table if not exists ").append(DBScheme.table_activeSearchUnconsume.getName());
        queryPhase.append(" ( ");
        queryPhase.append(DBScheme.activeSearchUnconsume_appId.getName()).append(" ").append(DBScheme.activeSearchUnconsume_appId.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.activeSearchUnconsume_userId.getName()).append(" ").append(DBScheme.activeSearchUnconsume_userId.getType());
        queryPhase.append(", ");
        queryPhase.append(DBScheme.activeSearchUnconsume_activeYn.getName()).append(" ").append(DBScheme.activeSearchUnconsume_activeYn.getType());
        queryPhase.append(", ");
        queryPhase.append("primary key (")
                .append(DBScheme.activeSearchUnconsume_appId.getName())
                .append(", ")
                .append(DBScheme.activeSearchUnconsume_userId.getName())
                .append(")");
        queryPhase.append(");");
        try {
            DebugLog.d("QUERY=%s", queryPhase.toString());
            db.execSQL(queryPhase.toString());
        } catch (SQLException e) {
            DebugLog.e(e);
            isCreateSuccess = false;
        }
        return isCreateSuccess;
    }

    /**
     * syncDatabase runs inside the upgrade transaction that SQLiteOpenHelper opens, so the drop
     * and the reinserts are committed together.
     */
    private synchronized void syncDatabase(SQLiteDatabase db) {
        DebugLog.d("Sync DataBase");

        // The rows have to be read before the drop, because the drop deletes them. The list may be
        // null, and the check further down handles that.
        List<PurchaseLog> purchaseLogs = PurchaseLogDaoImpl.getAllPurchaseLog(db);
        String query = "DROP TABLE IF EXISTS " + DBScheme.tablename.getName();
        try {
            DebugLog.d("QUERY=%s", query);
            // A failed drop is only logged. The create that follows is "if not exists", so the old
            // table and its columns would then stay in place.
            db.execSQL(query);
        } catch (SQLException e) {
            DebugLog.e(e);
        }

        // If the create fails, the saved rows are not reinserted, and the drop has already removed
        // them.
        if (createPurchaseLogTables(db)) {
            if (purchaseLogs != null && purchaseLogs.size() > 0) {
                DebugLog.d("Copy purchaseLogs : " + purchaseLogs.size());
                for (PurchaseLog purchaseLog : purchaseLogs) {
                    // The log line calls getUserSession() on every saved row before inserting it.
                    DebugLog.d("insert purchaseLog : " + purchaseLog.getPaymentSeq() + ", " + purchaseLog.getMarketItemId() + ", " + purchaseLog.getUserSession().getUserId());
                    PurchaseLogDaoImpl.insertPurchaseLog(db, purchaseLog);
                }
            }
        }
    }
}
