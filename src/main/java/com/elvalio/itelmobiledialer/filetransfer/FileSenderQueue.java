/*
 * Queues outgoing file transfers and records each one's progress in FileTransferStore as status -1
 * when queued, 100 when sending starts, 200 on success and 404 on failure or rejection. The
 * queueing methods store the entry, restart the FileSenderThread if it is not alive and notify
 * lock, which is this object. startFileSending creates one FileSender per callId, acquires the
 * Wi-Fi lock and runs the send on its own thread. The completion callbacks drop that sender and
 * the queue entry, then call processNextFile, which clears sending and activeCallId, notifies the
 * thread again and releases the Wi-Fi lock.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.FileTransferInfo;
import com.elvalio.itelmobiledialer.data.FileTransferStore;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class FileSenderQueue {
	private WifiManager.WifiLock wifiLock;

	public FileSenderQueue(SIPProvider sipProvider) {
		sending = false;
		running = false;
		activeCallId = "";
		this.sipProvider = sipProvider;
		// lock is this, so synchronized (lock) inside the synchronized methods re-enters the
		// monitor they already hold, and notify is always called while holding the monitor it
		// needs.
		lock = this;
		fileQueue = new ArrayList<>();
		sendTasks = new HashMap<>();
		store = FileTransferStore.getInstance(sipProvider.getDialerService());
		// running is true before sendThread starts; only stopThread sets it back to false.
		running = true;
		sendThread = new FileSenderThread(this);
		sendThread.start();
		// The lock is acquired in startFileSending and released in processNextFile.
		wifiLock = ((WifiManager) sipProvider.getDialerService().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
	}

	public final synchronized void queueFile(FileTransferInfo fileTransferInfo) {
		fileTransferInfo.status = -1;
		store.insert(fileTransferInfo);
		fileQueue.add(fileTransferInfo);
		// substring(7) drops the seven-character "[file]:" prefix that queueFileSend adds; content
		// shorter than seven characters throws here, outside the try, after the entry is already
		// stored and queued.
		Log.i(
				"FileSenderQueue",
				"file added: " + fileTransferInfo.recipient + " "
						+ fileTransferInfo.content.substring(7) + " "
						+ fileTransferInfo.callId);

		try {
			// Replaces a thread that was never made or has ended, so a newly queued file does not
			// wait on a dead thread.
			if (sendThread == null || !sendThread.isAlive()) {
				sendThread = new FileSenderThread(this);
				sendThread.start();
			}

			synchronized (lock) {
				lock.notify();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final synchronized void queueFileSend(String recipient, String filePath) {
		FileTransferInfo fileTransferInfo = new FileTransferInfo();
		fileTransferInfo.time = System.currentTimeMillis();
		fileTransferInfo.recipient = recipient;
		fileTransferInfo.sender = "";
		fileTransferInfo.messageType = 1;
		fileTransferInfo.content = "[file]:" + filePath;
		fileTransferInfo.direction = 0;
		// Combines recipient, current time, a random int and the path's hash as strings; e.g.
		// recipient "r1", time 1000, random 7 and hash 42 give "r11000742".
		fileTransferInfo.callId = (recipient + System.currentTimeMillis()
				+ RandomUtil.randomInt() + filePath.hashCode());
		fileTransferInfo.status = -1;
		store.insert(fileTransferInfo);
		fileQueue.add(fileTransferInfo);
		Log.i(
				"FileSenderQueue",
				"file added: " + fileTransferInfo.recipient + " "
						+ fileTransferInfo.content.substring(7) + " "
						+ fileTransferInfo.callId);

		try {
			if (sendThread == null || !sendThread.isAlive()) {
				sendThread = new FileSenderThread(this);
				sendThread.start();
			}

			synchronized (lock) {
				lock.notify();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Synchronized on this, which is lock, like every use of fileQueue. Removes only the first
	 * entry whose callId matches, and does nothing if none matches.
	 */
	private synchronized void removeFromFileQueue(String callId) {
		Log.i("FileSenderQueue", "removeFromFileQueue: " + callId);
		Iterator<FileTransferInfo> iterator = fileQueue.iterator();
		FileTransferInfo fileTransferInfo;

		do {
			if (!iterator.hasNext()) {
				fileTransferInfo = null;
				break;
			}

			FileTransferInfo entry = iterator.next();
			if (entry.callId.equals(callId)) {
				fileTransferInfo = entry;
				break;
			}
		} while (true);

		if (fileTransferInfo != null)
			fileQueue.remove(fileTransferInfo);

	}

	/**
	 * The shown code only ever sets activeCallId to the empty string.
	 */
	public final String getActiveCallId() {
		Log.i("FileSenderQueue", "activeCallID : " + activeCallId);
		return activeCallId;
	}

	public final void processNextFile() {
		Log.i("FileSenderQueue", "processNextFile : ");
		// Both fields are cleared before notify, so they are already reset when the waiting thread
		// wakes.
		sending = false;
		activeCallId = "";
		try {
			synchronized (lock) {
				lock.notify();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The isHeld check covers paths where no acquire happened, such as
		// onFileSendingFailedForErrorMessage before any send started.
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();

	}

	public final void rejectFile(String callId) {
		// Only the stored status changes; the queue entry, any sender and the Wi-Fi lock are left
		// as they are.
		store.updateStatus(callId, (short) 404);
	}

	public final void startFileSending(int payloadSize, InetSocketAddress inetSocketAddress,
			String path, String to, String callId) {
		try {
			Log.i("FileSenderQueue", "startFileSending : callID: " + callId + " path: " + path);
			// A null address, or a sender already registered for this callId, makes the call do
			// nothing, so a repeated start for one callId never creates a second sender.
			if (inetSocketAddress != null && sendTasks.get(callId) == null) {
				sendTasks.put(callId, new FileSender(path, payloadSize, inetSocketAddress,
						new FileSendCallback(this, to, callId)));
				FileSender fileSender = sendTasks.get(callId);
				store.updateStatus(callId, (short) 100);
				try {
					// A failed acquire is only logged and the send still goes ahead.
					wifiLock.acquire();
				} catch (Exception ex) {
					Log.e("MobileDialer", "WifiLock: ", ex);
				}
				// Started last, so that a quick failure comes after the 100 and the acquire.
				new Thread(new FileSendRunnable(fileSender)).start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void onFileSent(String callId) {
		Log.i("FileSenderQueue", "onFileSent : callID: " + callId);
		try {
			// The sender is stopped and removed before status 200 is written; then the queue entry
			// is dropped and the next file is started.
			sending = false;
			FileSender fileSender = sendTasks.get(callId);
			if (fileSender != null) {
				fileSender.stop();
				sendTasks.remove(callId);
			}
			store.updateStatus(callId, (short) 200);
			removeFromFileQueue(callId);
			processNextFile();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public final void onFileSendingFailed(String callId) {
		Log.e("FileSenderQueue", "onFileSendingFailed : callID: " + callId);
		try {
			sending = false;
			FileSender fileSender = sendTasks.get(callId);
			if (fileSender != null) {
				fileSender.stop();
				sendTasks.remove(callId);
				// The SIP cancel is sent only when a sender had been registered for this callId.
				sipProvider.cancelFileTransfer(callId);
			}
			store.updateStatus(callId, (short) 404);
			removeFromFileQueue(callId);
			processNextFile();
			sipProvider.getDialerService().notifyFileSendingFailed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void onFileSendingFailedForErrorMessage(String reason,
			String callId) {
		Log.e(
				"FileSenderQueue",
				"onFileSendingFailedForErrorMessage : callID: " + callId
						+ " reason: " + reason);
		// Unlike onFileSendingFailed, this leaves any sender in sendTasks and has no try block, so
		// an exception from the store or the dialer service reaches the caller before
		// processNextFile runs.
		sending = false;
		removeFromFileQueue(callId);
		store.updateStatus(callId, (short) 404);
		sipProvider.getDialerService().showErrorMessage(reason);
		processNextFile();
	}

	public final void stopThread() {
		Log.i("FileSenderQueue", "stopThread");
		running = false;
		// The interrupt wakes the thread if it is blocked in a wait on lock.
		sendThread.interrupt();
	}

	/**
	 * volatile so that a write made by one thread is seen by the others without holding the
	 * monitor.
	 */
	volatile boolean sending;
	volatile boolean running;
	String activeCallId;
	SIPProvider sipProvider;
	final ArrayList<FileTransferInfo> fileQueue;
	private FileSenderThread sendThread;
	/**
	 * Maps callId to its FileSender from startFileSending until onFileSent or onFileSendingFailed
	 * removes it.
	 */
	private HashMap<String, FileSender> sendTasks;
	private FileTransferStore store;
	Object lock;
}
