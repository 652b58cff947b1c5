/*
 * Value object for one row of the chat user list: a jid with its unread count, flags for section
 * header and private chat, and an optional rank, with username and uid derived from the jid.
 */
package hu.valrerex.lusteriahu;

public class ChatUser {
		
		private String jid;
		private int unreaded;
		private String username;
		private boolean section;
		private String label;
		private boolean priv;
		private String uid;
		private String rank;
		
		public ChatUser(String jid, int unreaded, boolean section, String rank, boolean priv) {
			this.jid = jid;
			this.unreaded = unreaded;
			this.section = section;
			this.priv = priv;
			// For a section row the jid doubles as the label; for other rows the label stays null.
			if(section) this.label = jid;
			if(rank!=null) this.rank = rank;
		}
		public boolean isPrivate() {
			return this.priv;
		}
		public boolean isSection() {
			return this.section;
		}
		public String getLabel() {
			return this.label;
		}
		public String getUsername() {
			// Username and uid are recomputed from the jid through XMPPUtils on every call; the
			// fields only keep the last result.
			this.username = XMPPUtils.getUser(jid);			
			return this.username;
		}
		public int getUnreaded() {
			return this.unreaded;
		}
		public String getJid() {
			return this.jid;
		}
		public String getRank() {
			return this.rank;
		}
		public String getUid() {
			this.uid = XMPPUtils.getUid(jid);
			return this.uid;
		}
	}
