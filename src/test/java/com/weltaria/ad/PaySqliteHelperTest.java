/*
 * Checks the order store's rules directly on a fresh database for each test. It covers what an
 * inserted row reads back as, and that a second insert with the same order number keeps the first
 * row. It covers how modifyPayStatus moves a row between the three failure queries, and that
 * exportDB copies the database file byte for byte. setUp drops the cached helper before
 * getInstance and tearDown closes it, so no rows carry over from one test to the next.
 */
package com.weltaria.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.weltaria.PayTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaySqliteHelperTest {
    private Application app;
    private PaySqliteHelper store;

    @Before
    public void setUp() throws Exception {
        PayTestSupport.resetOrderStore();
        app = RuntimeEnvironment.getApplication();
        store = PaySqliteHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        store.close();
    }

    /**
     * status and createTime are left unset here, so the asserted values for them (0 and a
     * 19-character time) come from the store itself.
     */
    private static PayData row(String order, String product, int serverStatus) {
        PayData data = new PayData();
        data.orderNum = order;
        data.pltOrderNum = "P" + order;
        data.productId = product;
        data.productPrice = 6.0f;
        data.productDesc = "desc";
        data.serverStatus = serverStatus;
        return data;
    }

    @Test
    public void insertedOrderIsReadBackAndADuplicateIsRejected() {
        store.insertPayData(row("A", "item", 1));
        // The duplicate differs in product and serverStatus, so reading back "item" and 1 shows
        // the first row was kept rather than replaced.
        PayData duplicate = row("A", "other", 0);
        store.insertPayData(duplicate);

        PayData read = store.queryAll("A").get(0);
        assertEquals(1, store.queryAll("A").size());
        assertEquals("PA", read.pltOrderNum);
        assertEquals("item", read.productId);
        assertEquals(6.0f, read.productPrice, 0.001f);
        assertEquals(0, read.status);
        assertEquals(1, read.serverStatus);
        assertEquals(19, read.createTime.length());
        assertTrue(store.queryAll("missing").isEmpty());
    }

    @Test
    public void statusChangesMoveOrdersBetweenTheQueries() {
        store.insertPayData(row("A", "item", 0));
        store.insertPayData(row("B", "item", 0));
        store.insertPayData(row("C", "other", 0));
        // Three rows, all at status 0 and serverStatus 0: the product filter finds the 2 "item"
        // rows, the restore-server query finds all 3, and queryFailureAllOrder finds none until a
        // row is marked PAYSUCCESS.
        assertEquals(2, store.queryFailureOrder("item").size());
        assertEquals(3, store.queryFailureAllOrderUseToRestoreServer().size());
        assertTrue(store.queryFailureAllOrder().isEmpty());

        // PAYSUCCESS on A moves it into queryFailureAllOrder and out of the restore-server query,
        // 3 rows down to 2.
        assertTrue(store.modifyPayStatus("A", PaySqliteHelper.PayStatus.PAYSUCCESS));
        assertEquals("A", store.queryFailureAllOrder().get(0).orderNum);
        assertEquals(2, store.queryFailureAllOrderUseToRestoreServer().size());

        // PAYOVER takes A out of queryFailureAllOrder and out of the product query, which drops
        // from 2 "item" rows to 1, leaving only B.
        assertTrue(store.modifyPayStatus("A", PaySqliteHelper.PayStatus.PAYOVER));
        assertTrue(store.queryFailureAllOrder().isEmpty());
        assertEquals(1, store.queryFailureOrder("item").size());

        // PAYFAIL is the change that touches both columns, status 1 and serverStatus -1, and it
        // removes B from the product query.
        assertTrue(store.modifyPayStatus("B", PaySqliteHelper.PayStatus.PAYFAIL));
        PayData failed = store.queryAll("B").get(0);
        assertEquals(1, failed.status);
        assertEquals(-1, failed.serverStatus);
        assertTrue(store.queryFailureOrder("item").isEmpty());

        // PAYSTART leaves status at 0; an order number that is not stored makes modifyPayStatus
        // return false instead of throwing.
        assertTrue(store.modifyPayStatus("C", PaySqliteHelper.PayStatus.PAYSTART));
        assertEquals(0, store.queryAll("C").get(0).status);
        assertFalse(store.modifyPayStatus("missing", PaySqliteHelper.PayStatus.PAYOVER));
    }

    @Test
    public void exportCopiesTheDatabaseToDownload() throws Exception {
        // The folder is created first, so if the file is missing after exportDB(null), the only
        // cause is that a null context exports nothing.
        File target = new File(Environment.getExternalStorageDirectory(), "Download/DobestPay.db");
        target.getParentFile().mkdirs();
        PaySqliteHelper.exportDB(null);
        assertFalse(target.exists());

        store.insertPayData(row("A", "item", 1));
        // Closed before exporting so the database file on disk is complete when it is copied and
        // compared with the export.
        store.close();
        PaySqliteHelper.exportDB(app);

        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("DobestPay.db").toPath()), Files.readAllBytes(target.toPath()));
    }
}
