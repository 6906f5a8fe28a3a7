/*
 * Hands one FileSender's outcome to FileSenderQueue with its callId, so the queue knows which
 * transfer ended.
 */
package com.elvalio.itelmobiledialer.filetransfer;

final class FileSendCallback {
	private final FileSenderQueue queue;
	private final String callId;

	FileSendCallback(FileSenderQueue queue, String to, String callId) {
		this.queue = queue;
		this.callId = callId;
	}

	void onFileSent() {
		queue.onFileSent(callId);
	}

	void onFileSendingFailed() {
		queue.onFileSendingFailed(callId);
	}
}
