/*
 * Settles an incoming transfer's stored row: FileReceiveRunnable calls exactly one method once,
 * giving status 200 for a whole file and 404 otherwise.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import com.elvalio.itelmobiledialer.data.FileTransferStore;

public final class FileReceiveCallback {
	private final FileTransferStore store;
	private final String callId;

	public FileReceiveCallback(FileTransferStore store, String callId) {
		this.store = store;
		this.callId = callId;
	}

	void onFileReceived() {
		store.updateStatus(callId, (short) 200);
	}

	void onFileReceiveFailed() {
		store.updateStatus(callId, (short) 404);
	}
}
