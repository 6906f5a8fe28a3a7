/*
 * Wraps FileSender.send as a Runnable, so the blocking transfer can be given to a thread.
 */
package com.elvalio.itelmobiledialer.filetransfer;

final class FileSendRunnable implements Runnable {
	private final FileSender fileSender;

	FileSendRunnable(FileSender fileSender) {
		this.fileSender = fileSender;
	}

	@Override
	public void run() {
		fileSender.send();
	}
}
