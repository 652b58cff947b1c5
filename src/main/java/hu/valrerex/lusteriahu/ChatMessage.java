/*
 * Immutable record of one chat line, filled by Globals for the room and for private chats;
 * incoming is set false when the sender's nick equals the own nick.
 */
package hu.valrerex.lusteriahu;

import java.util.Date;

/**
 * One chat line: its text, the sender's name, when it was sent and whether it is incoming.
 */
public class ChatMessage {

	private final String text;
	private final String sender;
	private final Date time;
	private final boolean incoming;

	public ChatMessage(String text, String sender, Date time, boolean incoming) {
		this.text = text;
		this.sender = sender;
		this.time = time;
		this.incoming = incoming;
	}

	public String getText() {
		return text;
	}

	public String getSender() {
		return sender;
	}

	public Date getTime() {
		return time;
	}

	public boolean isIncoming() {
		return incoming;
	}
}
