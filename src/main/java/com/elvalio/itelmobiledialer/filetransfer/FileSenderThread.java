/*
 * Dispatcher of FileSenderQueue. Under the lock it claims the head entry by setting sending and
 * activeCallId, leaving the entry in the list. It then offers the entry outside the lock, so a
 * slow socket send never holds the lock.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import com.elvalio.itelmobiledialer.data.FileTransferInfo;

/**
 * Offers the head of the queue to its recipient whenever nothing is being sent, and otherwise
 * waits on the queue's lock. Ends when interrupted.
 */
final class FileSenderThread extends Thread {
	private final FileSenderQueue queue;

	FileSenderThread(FileSenderQueue queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		try {
			while (queue.running) {
				FileTransferInfo next;
				// The state is checked under the lock that every notify takes, so none is missed.
				synchronized (queue.lock) {
					if (queue.sending || queue.fileQueue.isEmpty()) {
						queue.lock.wait();
						continue;
					}
					next = queue.fileQueue.get(0);
					queue.sending = true;
					queue.activeCallId = next.callId;
				}
				// The next pass finds sending set and waits again.
				queue.sipProvider.offerFile(next);
			}
		} catch (InterruptedException e) {
		}
	}
}
