/*
 * Keeps a local SQLite record of payment orders so that orders still open can be found later. Each
 * order number has one row. The row holds product details, a local status and a server status. The
 * local status is 0 until the payment is ended and 1 after. The server status is 0 when
 * unreported, 1 for server success and -1 for failure. Callers add rows with insertPayData,
 * advance them with modifyPayStatus, and list pending rows with the query methods, which all map
 * cursor columns to PayData the same way.
 */
package com.weltaria.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.weltaria.common.UserApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaySqliteHelper extends SQLiteOpenHelper {

	/**
	 * Steps passed to modifyPayStatus; only PAYFAIL, PAYSUCCESS and PAYOVER change a stored value.
	 */
	public enum PayStatus {
		PAYSTART, PAYFAIL, PAYSUCCESS, PAYOVER,
	};

	private static final String TAG = "PaySqlite";
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "DobestPay.db";
	private static final String TABLE_NAME = "PayInfo";
	private static PaySqliteHelper instence = null;
	/**
	 * Column names in table order; every access uses these indexes (0 orderNum through 7
	 * createTime), so inserting a name here shifts every later index.
	 */
	private static final String[] pay_table_field = { "orderNum", "pltOrderNum", "productId", "productPrice",
			"productDesc", "status", "serverStatus", "createTime" };
	/**
	 * orderNum is the primary key, so each order number appears at most once; status and
	 * serverStatus default to 0 when not supplied.
	 */
	private static final String create_table = "create table " + TABLE_NAME + "("
			+ pay_table_field[0] + " VARCHAR(128) PRIMARY KEY not null,"
			+ pay_table_field[1] + " VARCHAR(128) not null, "
			+ pay_table_field[2] + " VARCHAR(128) not null, "
			+ pay_table_field[3] + " REAL, "
			+ pay_table_field[4] + " VARCHAR(256) not null, "
			+ pay_table_field[5] + " INTEGER default 0, "
			+ pay_table_field[6] + " INTEGER default 0, "
			+ pay_table_field[7] + " TEXT not null );";

	/**
	 * Lazily creates one shared helper under the class lock; later calls return it and ignore
	 * their ctx.
	 */
	public static synchronized PaySqliteHelper getInstance(Context ctx) {
		if (instence == null) {
			instence = new PaySqliteHelper(ctx);
		}

		return instence;
	}

	public PaySqliteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public PaySqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs only when the database file does not yet exist.
		db.execSQL(create_table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 插入一条支付数据
	 */
	public void insertPayData(PayData data) {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(pay_table_field[0], data.orderNum);
		cv.put(pay_table_field[1], data.pltOrderNum);
		cv.put(pay_table_field[2], data.productId);
		cv.put(pay_table_field[3], data.productPrice);
		cv.put(pay_table_field[4], data.productDesc);
		cv.put(pay_table_field[5], data.status);
		cv.put(pay_table_field[6], data.serverStatus);
		// createTime is always the current local time in yyyy-MM-dd HH:mm:ss form, whatever
		// data.createTime holds.
		String createData = getNowDate().toString();
		UserApp.LogD(TAG, String.format("时间:%s", createData));
		cv.put(pay_table_field[7], createData);

		// insert returns -1 instead of throwing when orderNum already exists or a not-null field
		// is null, and that result is not checked, so such a row is simply not added.
		db.insert(TABLE_NAME, null, cv);
	}

	/**
	 * 更新支付的状态
	 */
	public boolean modifyPayStatus(String orderNum, PayStatus status) {
		boolean enable = false;
		String where = pay_table_field[0] + "=?";
		String[] whereValue = { "'" + orderNum + "'" };
		// The stored row is read first so that the column the chosen step does not touch keeps its
		// saved value when both columns are written back.
		List<PayData> list = queryAll(orderNum);
		String updateSql = null;

		// An unknown order number changes nothing and yields false.
		if (list.size() == 0) {
			UserApp.LogD(TAG, String.format("查询订单号%s为空", orderNum));
		} else {
			PayData payData = list.get(0);
			// PAYFAIL ends the payment with server status -1; PAYSUCCESS only sets the server
			// result, leaving status 0 so queryFailureAllOrder still lists the row; PAYOVER ends
			// it. PAYSTART matches no branch, so the row is rewritten with its stored values.
			if (status.ordinal() == PayStatus.PAYFAIL.ordinal()) {
				payData.status = 1;
				payData.serverStatus = -1;
				UserApp.LogD(TAG, String.format("支付失败"));
			} else if (status.ordinal() == PayStatus.PAYSUCCESS.ordinal()) {
				payData.serverStatus = 1;
				UserApp.LogD(TAG, String.format("服务器返回成功"));
			} else if (status.ordinal() == PayStatus.PAYOVER.ordinal()) {
				payData.status = 1;
				UserApp.LogD(TAG, String.format("游戏回调获取道具成功，支付过程结束"));
			}

			// Reaches the database through the static instance, so getInstance must have run
			// first.
			SQLiteDatabase db = instence.getWritableDatabase();
			updateSql = "update " + TABLE_NAME + " set "
					+ pay_table_field[5] + " = ?, " + pay_table_field[6] + " = ? where "
					+ pay_table_field[0] + " = ?";

			// Both status columns are written for the order through bound arguments; the method
			// returns true even when no step changed a value.
			db.execSQL(updateSql, new Object[] { payData.status, payData.serverStatus,
					String.valueOf(payData.orderNum) });

			enable = true;
		}
		return enable;
	}

	/**
	 * 查询出指定订单号的所有订单信息
	 */
	public List<PayData> queryAll(String orderNum) {
		// Also uses the static instance rather than this, with the same need for getInstance to
		// have run.
		SQLiteDatabase db = instence.getReadableDatabase();
		db.beginTransaction();

		String sql = "select * from " + TABLE_NAME + " where " +
				pay_table_field[0] + " = ?";

		// Because orderNum is the primary key, the returned list holds zero or one entries.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(orderNum) });

		List<PayData> list = new ArrayList<PayData>();
		cursor.moveToFirst();

		// On an empty result isAfterLast is true at once, so the loop runs zero times and an empty
		// list is returned.
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[0]));
			data.pltOrderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[1]));
			data.productId = cursor.getString(cursor
					.getColumnIndex(pay_table_field[2]));
			// productPrice is stored as REAL but read back as a float.
			data.productPrice = cursor.getFloat(cursor
					.getColumnIndex(pay_table_field[3]));
			data.productDesc = cursor.getString(cursor
					.getColumnIndex(pay_table_field[4]));
			data.status = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[5]));
			data.serverStatus = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[6]));
			data.createTime = cursor.getString(cursor
					.getColumnIndex(pay_table_field[7]));
			list.add(data);
		}

		// Marking the transaction successful before ending it commits rather than rolls back; the
		// cursor is closed only after its rows are copied into the list.
		db.setTransactionSuccessful();
		db.endTransaction();
		cursor.close();

		return list;
	}

	/**
	 * 查询指定productId下支付未结束(status为0)的订单
	 */
	public List<PayData> queryFailureOrder(String productId) {
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		// Matches rows for one product whose payment has not ended, whatever their server status.
		String sql = "select * from " + TABLE_NAME + " where " +
				pay_table_field[2] + " = ?" +
				" and " +
				pay_table_field[5] + " = 0";

		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(productId) });

		List<PayData> list = new ArrayList<PayData>();
		cursor.moveToFirst();

		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[0]));
			data.pltOrderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[1]));
			data.productId = cursor.getString(cursor
					.getColumnIndex(pay_table_field[2]));
			data.productPrice = cursor.getFloat(cursor
					.getColumnIndex(pay_table_field[3]));
			data.productDesc = cursor.getString(cursor
					.getColumnIndex(pay_table_field[4]));
			data.status = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[5]));
			data.serverStatus = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[6]));
			data.createTime = cursor.getString(cursor
					.getColumnIndex(pay_table_field[7]));
			list.add(data);
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		cursor.close();

		UserApp.LogD(TAG, String.format("查询%s失败订单，失败订单数为:%d", productId, list.size()));
		return list;

	}

	/**
	 * 查询所有支付未结束但服务器已返回成功的订单
	 */
	public List<PayData> queryFailureAllOrder() {
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		// status 0 with serverStatus 1 selects orders the server reported as successful but that
		// have not yet been moved to PAYOVER.
		String sql = "select * from " + TABLE_NAME + " where " +
				pay_table_field[5] + " = 0 and " +
				pay_table_field[6] + " = 1";

		Cursor cursor = db.rawQuery(sql, null);

		List<PayData> list = new ArrayList<PayData>();
		cursor.moveToFirst();

		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[0]));
			data.pltOrderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[1]));
			data.productId = cursor.getString(cursor
					.getColumnIndex(pay_table_field[2]));
			data.productPrice = cursor.getFloat(cursor
					.getColumnIndex(pay_table_field[3]));
			data.productDesc = cursor.getString(cursor
					.getColumnIndex(pay_table_field[4]));
			data.status = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[5]));
			data.serverStatus = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[6]));
			data.createTime = cursor.getString(cursor
					.getColumnIndex(pay_table_field[7]));
			list.add(data);
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		cursor.close();

		UserApp.LogD(TAG, String.format("查询失败订单，失败订单数为:%d", list.size()));
		return list;

	}


	/**
	 * 查询所有支付未结束且没有发送到服务器成功的订单
	 */
	public List<PayData> queryFailureAllOrderUseToRestoreServer() {
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		// status 0 with serverStatus 0 selects orders neither ended nor marked by the server,
		// which covers rows never advanced after insertion.
		String sql = "select * from " + TABLE_NAME + " where " +
				pay_table_field[5] + " = 0 and " +
				pay_table_field[6] + " = 0";

		Cursor cursor = db.rawQuery(sql, null);

		List<PayData> list = new ArrayList<PayData>();
		cursor.moveToFirst();

		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			PayData data = new PayData();
			data.orderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[0]));
			data.pltOrderNum = cursor.getString(cursor
					.getColumnIndex(pay_table_field[1]));
			data.productId = cursor.getString(cursor
					.getColumnIndex(pay_table_field[2]));
			data.productPrice = cursor.getFloat(cursor
					.getColumnIndex(pay_table_field[3]));
			data.productDesc = cursor.getString(cursor
					.getColumnIndex(pay_table_field[4]));
			data.status = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[5]));
			data.serverStatus = cursor.getInt(cursor
					.getColumnIndex(pay_table_field[6]));
			data.createTime = cursor.getString(cursor
					.getColumnIndex(pay_table_field[7]));
			list.add(data);
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		cursor.close();

		UserApp.LogD(TAG, String.format("查询失败订单，失败订单数为:%d", list.size()));
		return list;

	}

	/**
	 * 获取现在的时间
	 */
	public static String getNowDate() {
		Date currentTime = new Date();
		// The pattern gives 19 zero-padded characters on a 24-hour clock, so comparing two of
		// these strings orders them by time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * 把数据库导出到sdcard上
	 */
	public static void exportDB(final Context ctx) {
		// A null context or a missing database file returns without copying anything.
		if (ctx == null) {
			return;
		}

		File data = ctx.getDatabasePath(DB_NAME);

		if (!data.exists()) {
			return;
		}
		// The copy takes the same file name inside the Download folder of external storage; an
		// existing copy there is overwritten.
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Download/", DB_NAME);
		FileChannel inChannel = null, outChannel = null;


		try {
			file.createNewFile();
			inChannel = new FileInputStream(data).getChannel();
			outChannel = new FileOutputStream(file).getChannel();
			// Copies the whole file from offset 0; any failure is only printed, so the caller gets
			// no signal.
			inChannel.transferTo(0, inChannel.size(), outChannel);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each channel is closed only if it was opened, so a failure while opening the input
			// skips the output that was never created.
			try {
				if (inChannel != null) {
					inChannel.close();
				}

				if (outChannel != null) {
					outChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
