/*
 * Process-wide SQLite helper over a single transfers table. getInstance creates it once, on the
 * application context, so it outlives whichever service or test asked first. insert adds one row
 * per transfer and updateStatus rewrites statuses by callId; each call fetches the writable
 * database itself.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class FileTransferStore extends SQLiteOpenHelper {
	private static FileTransferStore instance;

	private FileTransferStore(Context context) {
		super(context, "filetransfer.db", null, 1);
	}

	public static synchronized FileTransferStore getInstance(Context context) {
		if (instance == null)
			instance = new FileTransferStore(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order must match the field order in insert, which gives no column list.
		db.execSQL("CREATE TABLE transfers (callId TEXT, time INTEGER, recipient TEXT, sender TEXT,"
				+ " messageType INTEGER, content TEXT, direction INTEGER, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(FileTransferInfo info) {
		getWritableDatabase().execSQL("INSERT INTO transfers VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[]{info.callId, info.time, info.recipient, info.sender, info.messageType,
						info.content, info.direction, info.status});
	}

	/**
	 * Changes every row with that callId, incoming and outgoing alike; an unknown callId changes
	 * nothing.
	 */
	public void updateStatus(String callId, short status) {
		getWritableDatabase().execSQL("UPDATE transfers SET status = ? WHERE callId = ?",
				new Object[]{status, callId});
	}
}
