/*
 * Robolectric tests of PaySqliteHelper, the singleton over the PayInfo table in DobestPay.db.
 * saveOrder, queryOrderAsync and deleteOrder are handed to the "pay_sqlite" pool, so tests wait
 * with waitForPool before reading. insertOrder, the updates and the queries act at once. The tests
 * pin which status and serverStatus codes each PayStatus writes, which rows each unfinished-order
 * query picks, and the upgrade of a version 1 database.
 */
package com.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.common.utils.ThreadPools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaySqliteHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PaySqliteHelper helper;

    @Before
    public void freshHelper() throws Exception {
        // The helper is a process-wide singleton; each test has a new app, so it starts anew.
        Field instance = PaySqliteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes getInstance open a helper on this test's new
        // application context.
        instance.set(null, null);
        helper = PaySqliteHelper.getInstance(context);
    }

    private static void waitForPool() throws Exception {
        // An empty task is submitted and awaited; as long as the pool runs tasks in submission
        // order, earlier saves and deletes are done when it returns.
        ThreadPools.getPool("pay_sqlite").getExecutor().submit(() -> { }).get();
    }

    private static PayData order(String orderNum, String productId, int status, int serverStatus) {
        PayData data = new PayData();
        data.orderNum = orderNum;
        data.pltOrderNum = "plt-" + orderNum;
        data.productId = productId;
        data.productPrice = 0.99f;
        data.productDesc = "coins";
        data.status = status;
        data.serverStatus = serverStatus;
        data.orderSign = "sign";
        data.receiptId = "";
        return data;
    }

    private PayData stored(String orderNum) {
        // Throws if the order is missing, since get(0) is called on the result.
        return helper.queryOrder(orderNum).get(0);
    }

    private static List<String> numbers(List<PayData> orders) {
        List<String> list = new ArrayList<>();
        for (PayData data : orders) {
            list.add(data.orderNum);
        }
        return list;
    }

    @Test
    public void aSavedOrderIsQueriedBack() throws Exception {
        helper.saveOrder(order("o1", "p1", 0, 0));
        waitForPool();
        PayData data = stored("o1");
        assertEquals("plt-o1", data.pltOrderNum);
        assertEquals("p1", data.productId);
        assertEquals(0.99f, data.productPrice, 0.001f);
        assertEquals("sign", data.orderSign);
        // quantity is never set by order(), yet it reads back as 1.
        assertEquals(1, data.quantity);

        PayData changed = order("o1", "p1", 0, 0);
        changed.productDesc = "gems";
        // Saving an existing orderNum replaces the row: the new description is read back and only
        // one row remains.
        helper.saveOrder(changed);
        waitForPool();
        assertEquals("gems", stored("o1").productDesc);
        assertEquals(1, helper.queryOrder("o1").size());
    }

    @Test
    public void statusesSetTheStoredCodes() {
        for (String num : Arrays.asList("fail", "success", "over", "verify", "confirmed")) {
            helper.insertOrder(order(num, "p", 0, 0));
        }
        assertTrue(helper.updatePayStatus("fail", PaySqliteHelper.PayStatus.PAYFAIL, "declined"));
        assertTrue(helper.updatePayStatus("success", PaySqliteHelper.PayStatus.PAYSUCCESS, ""));
        assertTrue(helper.updatePayStatus("over", PaySqliteHelper.PayStatus.PAYOVER, ""));
        assertTrue(helper.updatePayStatus("verify", PaySqliteHelper.PayStatus.VERIFY, ""));
        assertTrue(helper.updatePayStatus("confirmed", PaySqliteHelper.PayStatus.PAYSUCCESS, ""));
        assertTrue(helper.updatePayStatusDetail("confirmed", PaySqliteHelper.PayStatus.VERIFY, "", "plt-new", 3));

        // Codes read back as (status, serverStatus): PAYFAIL gives (2, 2) and keeps its message,
        // PAYSUCCESS gives (0, 1), PAYOVER (1, 1) and VERIFY (0, 3).
        assertEquals(Arrays.asList(2, 2), Arrays.asList(stored("fail").status, stored("fail").serverStatus));
        assertEquals("declined", stored("fail").statusMsg);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(stored("success").status, stored("success").serverStatus));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(stored("over").status, stored("over").serverStatus));
        assertEquals(Arrays.asList(0, 3), Arrays.asList(stored("verify").status, stored("verify").serverStatus));
        // updatePayStatusDetail with VERIFY on an order whose serverStatus is already 1 leaves it
        // at 1, but still writes the new platform order number and quantity 3.
        PayData confirmed = stored("confirmed");
        assertEquals(1, confirmed.serverStatus);
        assertEquals("plt-new", confirmed.pltOrderNum);
        assertEquals(3, confirmed.quantity);
    }

    @Test
    public void anUpdateKeepsAMissingReceiptAndMessageMissing() {
        PayData data = order("o1", "p1", 0, 0);
        data.receiptId = null;
        helper.insertOrder(data);
        assertTrue(helper.updatePayStatus("o1", PaySqliteHelper.PayStatus.PAYSUCCESS, ""));
        // A null receipt stays null, and an empty message does not write an empty string over the
        // missing one.
        assertNull(stored("o1").receiptId);
        assertNull(stored("o1").statusMsg);
    }

    @Test
    public void unfinishedOrderQueriesReturnJustTheirRows() {
        helper.insertOrder(order("clientOpen", "p1", 0, 0));
        helper.insertOrder(order("otherProduct", "p2", 0, 0));
        helper.insertOrder(order("paid", "p1", 0, 1));
        helper.insertOrder(order("done", "p1", 1, 1));
        helper.insertOrder(order("verifying", "p1", 0, 3));

        // Rows as (status, serverStatus): clientOpen (0, 0), otherProduct (0, 0) for p2, paid (0,
        // 1), done (1, 1), verifying (0, 3). The client query for p1 matches the status 0 rows of
        // that product. The platform query matches serverStatus 0 of any product, and the third
        // query matches (0, 1). Results follow insertion order.
        assertEquals(Arrays.asList("clientOpen", "paid", "verifying"), numbers(helper.queryClientUnfinishedOrders("p1")));
        assertEquals(Arrays.asList("clientOpen", "otherProduct"), numbers(helper.queryPlatformUnfinishedOrders()));
        assertEquals(Arrays.asList("paid"), numbers(helper.queryPlatformDoneClientUnfinishedOrders()));

        // After resetVerifyingOrders the verifying order is listed by the platform query again,
        // after the two open ones.
        helper.resetVerifyingOrders();
        assertEquals(Arrays.asList("clientOpen", "otherProduct", "verifying"), numbers(helper.queryPlatformUnfinishedOrders()));
    }

    @Test
    public void asyncQueryAndDelete() throws Exception {
        helper.insertOrder(order("o1", "p1", 0, 0));
        List<PayData> found = new ArrayList<>();
        // The query and the delete both go to the pool; the query was submitted first, so it still
        // finds o1 before the row is removed.
        helper.queryOrderAsync("o1", found::addAll);
        helper.deleteOrder("o1");
        waitForPool();
        assertEquals(Arrays.asList("o1"), numbers(found));
        assertTrue(helper.queryOrder("o1").isEmpty());
    }

    @Test
    public void anUnknownOrderUpdatesNothing() {
        helper.insertOrder(order("o1", "p1", 0, 0));
        // An unknown order number returns false and leaves the other rows as they were.
        assertFalse(helper.updatePayStatus("nope", PaySqliteHelper.PayStatus.PAYOVER, "x"));
        assertEquals(0, stored("o1").status);
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAndKeepsItsRows() throws Exception {
        Field instance = PaySqliteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The helper is closed and the instance cleared, so the next getInstance opens the file
        // written below.
        helper.close();
        instance.set(null, null);
        context.deleteDatabase("DobestPay.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DobestPay.db"), null);
        // The version 1 schema: eight columns, without statusMsg, quantity, orderSign or
        // receiptId.
        old.execSQL("create table PayInfo(orderNum VARCHAR(128) PRIMARY KEY not null, pltOrderNum VARCHAR(128) not null,"
                + " productId VARCHAR(128) not null, productPrice REAL, productDesc VARCHAR(256) not null,"
                + " status INTEGER default 0, serverStatus INTEGER default 0, createTime TEXT not null)");
        old.execSQL("insert into PayInfo values('old1', 'plt', 'p1', 1.5, 'coins', 0, 0, '2020-01-01 00:00:00')");
        old.setVersion(1);
        old.close();

        // Opening a version 1 file runs the upgrade, which must add the four columns and keep the
        // old row.
        helper = PaySqliteHelper.getInstance(context);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("select * from PayInfo", null)) {
            assertTrue(Arrays.asList(cursor.getColumnNames()).containsAll(
                    Arrays.asList("statusMsg", "quantity", "orderSign", "receiptId")));
        }
        PayData data = stored("old1");
        assertEquals("plt", data.pltOrderNum);
        // A row written before the upgrade reads quantity 1.
        assertEquals(1, data.quantity);
        assertTrue(helper.updatePayStatus("old1", PaySqliteHelper.PayStatus.PAYSUCCESS, "ok"));
        assertEquals("ok", stored("old1").statusMsg);
    }
}
