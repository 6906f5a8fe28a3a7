/*
 * Plain record of one transfer, written as one row by FileTransferStore.insert; incoming offers
 * start at status 100 and end at 200 or 404.
 */
package com.elvalio.itelmobiledialer.data;

/**
 * One file transfer as it is stored. content is "[file]:" followed by the file's path when
 * sending, or by its name when receiving. direction is 0 for outgoing and 1 for incoming.
 */
public final class FileTransferInfo {
	public long time;
	public String recipient;
	public String sender;
	public int messageType;
	public String content;
	public int direction;
	public String callId;
	public short status;
}
