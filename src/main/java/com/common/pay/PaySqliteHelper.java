/*
 * Keeps a local SQLite table of payment orders, one row per order number, and records each order's
 * client-side and server-side progress as two small integer codes. saveOrder and insertOrder write
 * a row from a PayData object, updateOrder maps a PayStatus onto the two codes, and several
 * queries find rows by those codes so unfinished or verifying orders can be picked up again. The
 * helper is shared through a lazily created static instance, and several methods read that static
 * field rather than this, so getInstance must run before them. saveOrder, deleteOrder and
 * queryOrderAsync hand their work to the "pay_sqlite" thread pool and return at once.
 */
package com.common.pay;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.common.common.AppContext;
import com.common.common.utils.Logger;
import com.common.common.utils.ThreadPools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.DebugLog;

/**
 * The suppressed lint check flags passing the result of getColumnIndex, which can be -1, straight
 * into Cursor getters, as every row-mapping loop here does.
 */
@SuppressLint("Range")
public class PaySqliteHelper extends SQLiteOpenHelper {

    /**
     * Shared helper built by getInstance; it stays null until then, and peekInstance, queryOrder,
     * updateOrder, queryOrdersByServerStatus and resetServerStatus read it directly.
     */
    private static PaySqliteHelper instance = null;

    /**
     * Synchronized so two threads cannot each build a helper. A null context falls back to the
     * app-wide context, and once the instance exists any context passed later is ignored.
     */
    public static synchronized PaySqliteHelper getInstance(Context context) {
        if (context == null) context = AppContext.getContext();

        if (instance == null) {
            instance = new PaySqliteHelper(context);
        }
        return instance;
    }

    /**
     * Returns the shared helper without creating it, so the result is null if getInstance has not
     * run yet.
     */
    public static PaySqliteHelper peekInstance() {
        return instance;
    }

    /**
     * SQLiteOpenHelper opens nothing here; the first getReadableDatabase or getWritableDatabase
     * call opens the file and runs onCreate or onUpgrade against DATABASE_VERSION.
     */
    public PaySqliteHelper(Context context) {
        super(context, "DobestPay.db", null, DATABASE_VERSION);
    }

    /**
     * Every method addresses columns by index into this array, so reordering it changes what each
     * index means: index 0 is the key orderNum, 5 is status, 6 is serverStatus, 10 is orderSign
     * and 11 is receiptId.
     */
    private static final String[] columnNames = {"orderNum", "pltOrderNum", "productId", "productPrice",
            "productDesc", "status", "serverStatus", "createTime", "statusMsg", "quantity", "orderSign", "receiptId"};
    /**
     * Schema for a fresh file. orderNum is the primary key, so the table holds at most one row per
     * order number; status and serverStatus default to 0 and quantity to 1 when an insert leaves
     * them out.
     */
    private static final String createTableSql = "create table PayInfo(" + columnNames[0] + " VARCHAR(128) PRIMARY KEY not null,"
            + columnNames[1] + " VARCHAR(128) not null, " + columnNames[2] + " VARCHAR(128) not null, " + columnNames[9] + " INTEGER default 1, " + columnNames[3] + " REAL, "
            + columnNames[4] + " VARCHAR(256) not null, " + columnNames[5] + " INTEGER default 0, " + columnNames[10] + " VARCHAR(256) not null, " + columnNames[6] + " INTEGER default 0, "
            + columnNames[7] + " TEXT not null, " + columnNames[8] + " VARCHAR(256) ," + columnNames[11] + " TEXT);";

    /**
     * Raising this makes onUpgrade run on devices holding an older file, with the old number
     * choosing which ALTER statements are applied.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * Returns the array itself rather than a copy, so a caller writing into it would change the
     * column names every query builds.
     */
    public static String[] getColumnNames2() { return columnNames;}
    /**
     * Formats the current moment with the default time zone in the pattern yyyy-MM-dd HH:mm:ss;
     * insertOrder and saveOrder store this text in createTime.
     */
    public static String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = simpleDateFormat.format(date);
        return currentTime;
    }

    /**
     * Delegates to updateOrder with an empty receiptId, which updateOrder treats as keeping the
     * stored receipt.
     */
    public boolean updatePayStatusDetail(final String orderNum, PayStatus status, final String statusMsg, final String pltOrderNum, final int productCount) {
        return updateOrder(orderNum, status, statusMsg, pltOrderNum, productCount, "");
    }

    /**
     * Returns every order for the given product whose client-side status is still 0, mapped to
     * PayData. It holds the helper's lock, the same lock as updateOrder and the other synchronized
     * queries.
     */
    public synchronized List<PayData> queryClientUnfinishedOrders(String productId){
        DebugLog.log("PayModule-PaySqlite", "开始查询\"客户端未完成\"订单.");
        SQLiteDatabase db = this.getReadableDatabase();
        // The read runs in a transaction that is marked successful and ended only after every row
        // has been mapped.
        db.beginTransaction();
        String selectSql = "select * from PayInfo where " + columnNames[2] + " = ? and " + columnNames[5] + " = 0";
        // String.valueOf turns a null productId into the text "null", so a null id only matches
        // rows holding that literal text.
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(productId)});
        List<PayData> orderList = new ArrayList<PayData>();
        try {
            // On an empty result moveToFirst leaves the cursor past the end, so the loop body
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PayData Info = new PayData();
                Info.orderNum = cursor.getString(cursor.getColumnIndex(columnNames[0]));
                Info.pltOrderNum = cursor.getString(cursor.getColumnIndex(columnNames[1]));
                Info.productId = cursor.getString(cursor.getColumnIndex(columnNames[2]));
                Info.productPrice = cursor.getFloat(cursor.getColumnIndex(columnNames[3]));
                Info.productDesc = cursor.getString(cursor.getColumnIndex(columnNames[4]));
                Info.status = cursor.getInt(cursor.getColumnIndex(columnNames[5]));
                Info.serverStatus = cursor.getInt(cursor.getColumnIndex(columnNames[6]));
                Info.createTime = cursor.getString(cursor.getColumnIndex(columnNames[7]));
                Info.statusMsg = cursor.getString(cursor.getColumnIndex(columnNames[8]));
                Info.quantity = cursor.getInt(cursor.getColumnIndex(columnNames[9]));
                Info.orderSign = cursor.getString(cursor.getColumnIndex(columnNames[10]));
                Info.receiptId = cursor.getString(cursor.getColumnIndex(columnNames[11]));
                orderList.add(Info);
                DebugLog.log("PayModule-PaySqlite", "客户端未完成订单:" + Info.toString());
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orderList;
    }

    /**
     * Receives the rows found by queryOrderAsync; it is called on the pool thread, not the
     * caller's.
     */
    public interface OrderQueryCallback {
        void onQuerySuccess(List<PayData> orderList);
    }

    /**
     * Looks up one order number on the pay_sqlite pool and passes the resulting list to the
     * callback. It reads through peekInstance, so the shared instance must exist, and it takes no
     * lock on this helper.
     */
    public void queryOrderAsync(final String orderNum, final OrderQueryCallback callback){
        runAsync(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = PaySqliteHelper.peekInstance().getReadableDatabase();
                db.beginTransaction();
                String selectSql = "select * from PayInfo where " + getColumnNames2()[0] + " = ?";
                Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(orderNum)});
                List<PayData> orderList = new ArrayList<PayData>();
                try {
                    // An unknown order number gives an empty cursor, so the callback then receives
                    // an empty list.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        PayData Info = new PayData();
                        Info.orderNum = cursor.getString(cursor.getColumnIndex(getColumnNames2()[0]));
                        Info.pltOrderNum = cursor.getString(cursor.getColumnIndex(getColumnNames2()[1]));
                        Info.productId = cursor.getString(cursor.getColumnIndex(getColumnNames2()[2]));
                        Info.productPrice = cursor.getFloat(cursor.getColumnIndex(getColumnNames2()[3]));
                        Info.productDesc = cursor.getString(cursor.getColumnIndex(getColumnNames2()[4]));
                        Info.status = cursor.getInt(cursor.getColumnIndex(getColumnNames2()[5]));
                        Info.serverStatus = cursor.getInt(cursor.getColumnIndex(getColumnNames2()[6]));
                        Info.createTime = cursor.getString(cursor.getColumnIndex(getColumnNames2()[7]));
                        Info.statusMsg = cursor.getString(cursor.getColumnIndex(getColumnNames2()[8]));
                        Info.quantity = cursor.getInt(cursor.getColumnIndex(getColumnNames2()[9]));
                        Info.orderSign = cursor.getString(cursor.getColumnIndex(getColumnNames2()[10]));
                        Info.receiptId = cursor.getString(cursor.getColumnIndex(getColumnNames2()[11]));
                        orderList.add(Info);
                        cursor.moveToNext();
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    if (cursor != null) cursor.close();
                }
                // Reached after the cursor is closed even when mapping threw, so the callback gets
                // whatever rows were read before the failure.
                callback.onQuerySuccess(orderList);
            }
        });
    }

    /**
     * Moves a stored order to a new state: PAYFAIL sets status and serverStatus to 2, PAYSUCCESS
     * sets 0 and 1, PAYOVER sets both to 1, VERIFY sets serverStatus to 3 unless it is already 1,
     * and PAYSTART leaves both codes. Returns false when the order number is not stored and true
     * once the update has run.
     */
    public synchronized boolean updateOrder(String orderNum, PayStatus status, String msg,
                                            String pltOrderNum, int quantity, String receiptId){
        // The current row is read first so that fields the caller does not supply keep their
        // stored values in the full rewrite below.
        List<PayData> listOrders = queryOrder(orderNum);
        if(listOrders.size() == 0){
            DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH,"查询订单号%s为空",orderNum));
            return false;
        }

        // orderNum is the primary key, so this is the only matching row.
        PayData data = listOrders.get(0);
        //支付失败
        if(status.ordinal() == PayStatus.PAYFAIL.ordinal()){
            data.status = 2;
            data.serverStatus = 2;
            DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH, "支付失败"));
        }
        //服务器返回结果
        else if(status.ordinal() == PayStatus.PAYSUCCESS.ordinal()){
            data.status = 0;
            data.serverStatus = 1;
            DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH,"服务器返回成功"));
        }
        //游戏回调(订单完成)
        else if(status.ordinal() == PayStatus.PAYOVER.ordinal()){
            data.status = 1;
            data.serverStatus = 1;
            DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH,"游戏回调获取道具成功，支付过程结束"));
        }
        //验单中
        else if(status.ordinal() == PayStatus.VERIFY.ordinal()) {
            // Keeps a confirmed server success from sliding back to verifying: a row at
            // serverStatus 1 stays 1, while one at 0 or 2 becomes 3.
            if (data.serverStatus != 1)
                data.serverStatus = 3; //服务器还未返回成功
            DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH,"验单中"));
        }

        // Optional arguments only replace stored values when they carry something: a null or empty
        // platform order number or message is ignored, and a quantity of 0 or 1 keeps the stored
        // count, as when updatePayStatus passes 0.
        if(pltOrderNum != null && pltOrderNum.length() > 0) data.pltOrderNum = pltOrderNum; //更新平台订单号
        if(msg != null && msg.length() > 0) data.statusMsg = msg;
        if(quantity > 1) data.quantity = quantity; // 更新数量
        // receiptId must be non-null here because isEmpty is called on it; an empty string keeps
        // the stored receipt.
        if (!receiptId.isEmpty()) data.receiptId = receiptId;

        // Writes through the static instance, so the shared helper must exist even when this is
        // called on another object.
        SQLiteDatabase db = instance.getWritableDatabase();
        // Rewrites pltOrderNum, quantity, status, serverStatus, statusMsg and receiptId together;
        // productId, price, description, createTime and orderSign are left untouched.
        String updateSql = "update PayInfo set " + columnNames[1] + " = ?, " + columnNames[9] + " = ?, " + columnNames[5] + " = ?, "
                + columnNames[6] + " = ?, " + columnNames[8] + " = ? ," + columnNames[11] + " = ? where " + columnNames[0] + " = ?";

        DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH,"数据库修改本地状态:%s",updateSql));
        // statusMsg and receiptId are bound as they are, so a missing one stays SQL NULL.
        db.execSQL(updateSql, new Object[]{String.valueOf(data.pltOrderNum), data.quantity, data.status, data.serverStatus,
                data.statusMsg, data.receiptId, String.valueOf(data.orderNum)});
        return true;
    }

    /**
     * Returns orders where both codes are still 0, so neither the client nor the server has
     * settled them; failed rows (2 and 2), server-confirmed rows (serverStatus 1) and verifying
     * rows (serverStatus 3) are left out.
     */
    public synchronized List<PayData> queryPlatformUnfinishedOrders(){
        DebugLog.log("PayModule-PaySqlite", "开始查询\"平台未完成\"订单.");
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        String selectSql = "select * from PayInfo where " + columnNames[5] + " = 0 and " + columnNames[6] + " = 0";
        Cursor cursor = db.rawQuery(selectSql, null);
        List<PayData> orderList = new ArrayList<PayData>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PayData Info = new PayData();
                Info.orderNum = cursor.getString(cursor.getColumnIndex(columnNames[0]));
                Info.pltOrderNum = cursor.getString(cursor.getColumnIndex(columnNames[1]));
                Info.productId = cursor.getString(cursor.getColumnIndex(columnNames[2]));
                Info.productPrice = cursor.getFloat(cursor.getColumnIndex(columnNames[3]));
                Info.productDesc = cursor.getString(cursor.getColumnIndex(columnNames[4]));
                Info.status = cursor.getInt(cursor.getColumnIndex(columnNames[5]));
                Info.serverStatus = cursor.getInt(cursor.getColumnIndex(columnNames[6]));
                Info.createTime = cursor.getString(cursor.getColumnIndex(columnNames[7]));
                Info.statusMsg = cursor.getString(cursor.getColumnIndex(columnNames[8]));
                Info.quantity = cursor.getInt(cursor.getColumnIndex(columnNames[9]));
                Info.orderSign = cursor.getString(cursor.getColumnIndex(columnNames[10]));
                Info.receiptId = cursor.getString(cursor.getColumnIndex(columnNames[11]));
                orderList.add(Info);
                DebugLog.log("PayModule-PaySqlite", "平台未完成订单：" + Info.toString());
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orderList;
    }

    /**
     * Removes the order's row on the pay_sqlite pool, through the shared instance from
     * peekInstance. The logged count is 0 when the number was not stored.
     */
    public void deleteOrder(final String orderNum) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = peekInstance().getReadableDatabase();
                db.beginTransaction();
                try {
                    int deleteRaw = db.delete("PayInfo", "orderNum = ?", new String[]{orderNum});
                    db.setTransactionSuccessful();
                    Logger.log("PayModule-PaySqlite", "delete order " + orderNum + " success , raw = " + deleteRaw);
                } catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    // Ending in finally closes the transaction whether or not delete threw; it is
                    // committed only if setTransactionSuccessful was reached.
                    db.endTransaction();
                }

            }
        });
    }

    /**
     * Adds a new row from the PayData, setting createTime to now and ignoring any createTime the
     * object carries. SQLiteDatabase.insert returns -1 on a constraint failure instead of
     * throwing, so an existing order number leaves the stored row as it was.
     */
    public void insertOrder(final PayData newOrderInfo){
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnNames[0], newOrderInfo.orderNum);
        contentValues.put(columnNames[1], newOrderInfo.pltOrderNum);
        contentValues.put(columnNames[2], newOrderInfo.productId);
        contentValues.put(columnNames[3], newOrderInfo.productPrice);
        contentValues.put(columnNames[4], newOrderInfo.productDesc);
        contentValues.put(columnNames[5], newOrderInfo.status);
        contentValues.put(columnNames[6], newOrderInfo.serverStatus);
        String nowTime = getCurrentTime().toString();
        contentValues.put(columnNames[7], nowTime);
        contentValues.put(columnNames[8], newOrderInfo.statusMsg);
        contentValues.put(columnNames[9], newOrderInfo.quantity);

        DebugLog.log("PayModule-PaySqlite", "=====newOrderInfo---orderSign222222222 ==:" + newOrderInfo.orderSign);
        contentValues.put(columnNames[10], newOrderInfo.orderSign);
        contentValues.put(columnNames[11], newOrderInfo.receiptId);
        db.insert("PayInfo", null, contentValues);
    }

    /**
     * Changes the state codes and, when non-empty, the message; the empty platform order number,
     * quantity 0 and empty receiptId passed on all mean keeping the stored values.
     */
    public boolean updatePayStatus(String orderNum, PayStatus status, String msg) {
        return updatePayStatusDetail(orderNum, status, msg, "", 0);
    }

    /**
     * Returns the rows for an order number, at most one since orderNum is the primary key, and an
     * empty list when none match. It takes no lock and reads through the static instance.
     */
    public List<PayData> queryOrder(String orderNum) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();
        String selectSql = "select * from PayInfo where " + columnNames[0] + " = ?";
        Cursor cursor = db.rawQuery(selectSql, new String[]{String.valueOf(orderNum)});
        List<PayData> orderList = new ArrayList<PayData>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PayData Info = new PayData();
                Info.orderNum = cursor.getString(cursor.getColumnIndex(columnNames[0]));
                Info.pltOrderNum = cursor.getString(cursor.getColumnIndex(columnNames[1]));
                Info.productId = cursor.getString(cursor.getColumnIndex(columnNames[2]));
                Info.productPrice = cursor.getFloat(cursor.getColumnIndex(columnNames[3]));
                Info.productDesc = cursor.getString(cursor.getColumnIndex(columnNames[4]));
                Info.status = cursor.getInt(cursor.getColumnIndex(columnNames[5]));
                Info.serverStatus = cursor.getInt(cursor.getColumnIndex(columnNames[6]));
                Info.createTime = cursor.getString(cursor.getColumnIndex(columnNames[7]));
                Info.statusMsg = cursor.getString(cursor.getColumnIndex(columnNames[8]));
                Info.quantity = cursor.getInt(cursor.getColumnIndex(columnNames[9]));
                Info.orderSign = cursor.getString(cursor.getColumnIndex(columnNames[10]));
                Info.receiptId = cursor.getString(cursor.getColumnIndex(columnNames[11]));
                DebugLog.log("PayModule-PaySqlite", "=====newOrderInfo---orderSign333333 ==:" + cursor.getString(cursor.getColumnIndex(columnNames[10])));

                orderList.add(Info);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orderList;
    }

    /**
     * Stores an order on the pay_sqlite pool. If the number already exists, every column except
     * orderNum is overwritten from the PayData and createTime is reset to now; otherwise
     * insertOrder adds a new row.
     */
    public void saveOrder(final PayData newOrderInfo) {

        runAsync(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase sqLiteDatabase = PaySqliteHelper.this.getReadableDatabase();
                // Reads the live table's column names; inside this run method the local array
                // hides the static columnNames.
                Cursor c = sqLiteDatabase.query("PayInfo", null, null, null, null, null, null);//初始化游标
                String[] columnNames = c.getColumnNames();//获取列名的数组
                for (String name : columnNames) {//遍历列名的值
                    DebugLog.log("PayModule-PaySqlite", "name:" + name);//输出每个列的列名
                }
                c.close();
                // This lookup and the insert or update after it are separate steps with no shared
                // lock or transaction.
                List<PayData> listOrders = PaySqliteHelper.this.queryOrder(newOrderInfo.orderNum);
                if (listOrders.size() > 0) {
                    DebugLog.log("PayModule-PaySqlite", "=====newOrderInfo---orderSign444444444 ==:");
                    SQLiteDatabase db = PaySqliteHelper.this.getReadableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(PaySqliteHelper.getColumnNames2()[1], newOrderInfo.pltOrderNum);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[2], newOrderInfo.productId);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[3], newOrderInfo.productPrice);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[4], newOrderInfo.productDesc);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[5], newOrderInfo.status);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[6], newOrderInfo.serverStatus);
                    String nowTime = PaySqliteHelper.getCurrentTime().toString();
                    contentValues.put(PaySqliteHelper.getColumnNames2()[7], nowTime);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[8], newOrderInfo.statusMsg);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[9], newOrderInfo.quantity);
                    contentValues.put(PaySqliteHelper.getColumnNames2()[11], newOrderInfo.receiptId);
                    List<String> strList = Arrays.asList(columnNames);
                    // When the live table already has orderSign, the stored signature is kept as
                    // it is; only when the column list read above lacks it is an empty value put
                    // for that column.
                    if (!strList.contains("orderSign")) {
                        contentValues.put(PaySqliteHelper.getColumnNames2()[10], "");
                    }
                    db.update("PayInfo", contentValues, PaySqliteHelper.getColumnNames2()[0] + "=?", new String[]{newOrderInfo.orderNum});
                } else {
                    PaySqliteHelper.this.insertOrder(newOrderInfo);
                }
            }
        });

    }

    /**
     * Returns every order with the given serverStatus, for example 3 for orders still being
     * verified. The int is spliced into the SQL as a quoted literal, and SQLite's INTEGER affinity
     * on that column makes '3' compare equal to a stored 3.
     */
    public List<PayData> queryOrdersByServerStatus(int status) {
        SQLiteDatabase db = instance.getReadableDatabase();
        db.beginTransaction();

        String selectSql = "select * from PayInfo where " + columnNames[6] + " = '" + status + "'";
        Cursor cursor = db.rawQuery(selectSql, null);
        List<PayData> orderList = new ArrayList<PayData>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PayData Info = new PayData();
                Info.orderNum = cursor.getString(cursor.getColumnIndex(columnNames[0]));
                Info.pltOrderNum = cursor.getString(cursor.getColumnIndex(columnNames[1]));
                Info.productId = cursor.getString(cursor.getColumnIndex(columnNames[2]));
                Info.productPrice = cursor.getFloat(cursor.getColumnIndex(columnNames[3]));
                Info.productDesc = cursor.getString(cursor.getColumnIndex(columnNames[4]));
                Info.status = cursor.getInt(cursor.getColumnIndex(columnNames[5]));
                Info.serverStatus = cursor.getInt(cursor.getColumnIndex(columnNames[6]));
                Info.createTime = cursor.getString(cursor.getColumnIndex(columnNames[7]));
                Info.statusMsg = cursor.getString(cursor.getColumnIndex(columnNames[8]));
                Info.quantity = cursor.getInt(cursor.getColumnIndex(columnNames[9]));
                Info.orderSign = cursor.getString(cursor.getColumnIndex(columnNames[10]));
                Info.receiptId = cursor.getString(cursor.getColumnIndex(columnNames[11]));

                orderList.add(Info);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orderList;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.log("PayModule-PaySqlite", "创建数据库");
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH,"数据库老版本:%d,新版本:%d",oldVersion,newVersion));
        String sql1 = String.format(Locale.ENGLISH,"ALTER TABLE '%s' ADD COLUMN '%s' VARCHAR(256)", "PayInfo", columnNames[8]);//新增statusMsg字段
        String sql2 = String.format(Locale.ENGLISH,"ALTER TABLE '%s' ADD COLUMN '%s' INTEGER default 1", "PayInfo", columnNames[9]);//新增quantity字段
        String sql3 = String.format(Locale.ENGLISH,"ALTER TABLE '%s' ADD COLUMN '%s' VARCHAR(256)", "PayInfo", columnNames[10]);//新增orderSign字段
        String sql4 = String.format(Locale.ENGLISH,"ALTER TABLE '%s' ADD COLUMN '%s' TEXT", "PayInfo", columnNames[11]);//新增receiptId字段
        switch(oldVersion) {
            case 1:
                db.execSQL(sql1);
                db.execSQL(sql2);
                db.execSQL(sql3);
                db.execSQL(sql4);
                break;
            case 2:
            case 4:
                db.execSQL(sql2);
                db.execSQL(sql3);
                db.execSQL(sql4);
                break;
            case 3:
            case 5:
                db.execSQL(sql3);
                db.execSQL(sql4);
                break;
            case 6:
            case 7:
            case 8:
                db.execSQL(sql4);
                break;
            case 10:
                // A failing ALTER here, such as one for a column already present, is only printed,
                // so the version bump still completes.
                try {
                    db.execSQL(sql4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Sets serverStatus back to 0 for one order, so a row whose status is also 0 matches
     * queryPlatformUnfinishedOrders again. The 0 is formatted in as a quoted literal and stored as
     * an integer through the column's affinity.
     */
    public void resetServerStatus(String orderNum) {

        SQLiteDatabase db = instance.getWritableDatabase();
        String updateSql = String.format(Locale.ENGLISH,"update PayInfo set " + columnNames[6] + " = '%d' where " + columnNames[0] + " = ?", 0);
        DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH,"数据库重置支付状态状态:%s",updateSql));
        db.execSQL(updateSql, new Object[]{String.valueOf(orderNum)});
    }

    /**
     * Sends every order stuck at serverStatus 3 back to 0 with one UPDATE per row; for example,
     * three verifying orders produce three separate statements, none inside a shared transaction.
     */
    public void resetVerifyingOrders() {
        List<PayData> listOrders = queryOrdersByServerStatus(3);
        if(listOrders.size() == 0){
            return;
        }

        for(int i = 0; i < listOrders.size(); i++) {
            resetServerStatus(listOrders.get(i).orderNum);
        }
    }

    /**
     * Returns orders the server has confirmed (serverStatus 1) that the client has not yet marked
     * done (status 0), the state PAYSUCCESS leaves in updateOrder.
     */
    public synchronized List<PayData> queryPlatformDoneClientUnfinishedOrders(){
        DebugLog.log("PayModule-PaySqlite", "开始查询\"平台已完成，客户端未完成\"订单.");
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        String selectSql = "select * from PayInfo where " + columnNames[5] + " = 0 and " + columnNames[6] + " = 1";
        Cursor cursor = db.rawQuery(selectSql, null);
        List<PayData> orderList = new ArrayList<PayData>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PayData Info = new PayData();
                Info.orderNum = cursor.getString(cursor.getColumnIndex(columnNames[0]));
                Info.pltOrderNum = cursor.getString(cursor.getColumnIndex(columnNames[1]));
                Info.productId = cursor.getString(cursor.getColumnIndex(columnNames[2]));
                Info.productPrice = cursor.getFloat(cursor.getColumnIndex(columnNames[3]));
                Info.productDesc = cursor.getString(cursor.getColumnIndex(columnNames[4]));
                Info.status = cursor.getInt(cursor.getColumnIndex(columnNames[5]));
                Info.serverStatus = cursor.getInt(cursor.getColumnIndex(columnNames[6]));
                Info.createTime = cursor.getString(cursor.getColumnIndex(columnNames[7]));
                Info.statusMsg = cursor.getString(cursor.getColumnIndex(columnNames[8]));
                Info.quantity = cursor.getInt(cursor.getColumnIndex(columnNames[9]));
                Info.orderSign = cursor.getString(cursor.getColumnIndex(columnNames[10]));
                Info.receiptId = cursor.getString(cursor.getColumnIndex(columnNames[11]));
                orderList.add(Info);
                DebugLog.log("PayModule-PaySqlite", String.format(Locale.ENGLISH, "平台已完成，客户端未完成订单:%s", Info.toString()));
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orderList;
    }

    /**
     * Queues the task on the shared pay_sqlite pool; the wrapper only calls run, so any exception
     * from the task is left to that pool's executor.
     */
    private void runAsync(final Runnable task) {
        ThreadPools.getPool("pay_sqlite").getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    /**
     * States passed to updateOrder. PAYSTART has no branch there, so passing it only changes the
     * optional fields such as message or platform order number.
     */
    public enum PayStatus {
        PAYSTART, //支付开始
        PAYFAIL, //支付失败
        PAYSUCCESS, //服务器返回结果
        PAYOVER, //游戏回调(订单完成)
        VERIFY //验单中
    }
}
