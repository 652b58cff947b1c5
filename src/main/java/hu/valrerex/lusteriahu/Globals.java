/*
 * Keeps the app-wide shared state and runs the chat session. connect first calls endSession, which
 * bumps the session counter, closes the old connection on a background thread and clears the chat
 * maps on the UI thread. login then builds a Smack connection, registers the room, participant and
 * private-chat listeners, joins the room and publishes connection and muc. conTimer's watch loop
 * repeats login whenever the link or room is lost, until the server refuses or the session
 * changes. Each listener captures its session number, drops stale work and reaches screens through
 * onUi and local broadcasts.
 */
package hu.valrerex.lusteriahu;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

import java.util.*;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.*;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * The application object (named in the manifest): state shared by the activities and adapters
 * (login, session id, selected advertiser, country tree), the common dialogs, and the chat: one
 * XMPP connection to the chat server, the group room and the private chats with its occupants.
 * Chat state (the maps, the adapters, unread counts) is only touched on the UI thread; Smack's
 * threads post their work there.
 */
public class Globals extends Application {
	/**
	 * Service name handed to ConnectionConfiguration; the host to dial comes from the chatHost
	 * string resource instead.
	 */
	public static final String CHAT_DOMAIN = "xmpp.chatservice.example";
	/**
	 * The room's bare jid; an occupant's jid is this plus "/" and the nick, the form used as key
	 * in Chats, chatAdapters and unreadMessages.
	 */
	public static final String CHAT_ROOM = "room1@conference." + CHAT_DOMAIN;
	public static final int CHAT_PORT = 5222;
	public static final String CHAT_RESOURCE = "android";
	/** How often conTimer checks the connection. */
	static final long CHECK_INTERVAL_MS = 5000;
	/**
	 * Messages requested on the first join of a session; a rejoin asks for those since the newest
	 * one seen instead.
	 */
	static final int HISTORY_STANZAS = 20;
	/** Server-reported affiliation (owner, admin) or else role -> rank text and name colour. */
	static final String[][] RANKS = {
		{ "owner", "Tulajdonos", "RED" }, { "admin", "Adminisztrátor", "ORANGE" },
		{ "moderator", "Moderátor", "VIOLET" }, { "participant", "Tag", "BLUE" },
		{ "visitor", "Látogató", "GREEN" } };

	public boolean logined = false;
	/** The web session id, null when none. */
	public String sessId = null;
	/** Jid of the private chat on screen, null when none. */
	public String activeChat = null;
	public boolean isPlayingNotify = false;
	/** True only while logged in to the chat server and joined to the room. */
	public volatile boolean chatEnabled = false;
	/**
	 * Unread private messages per occupant jid: createChat adds a 0 entry, onPrivateMessage counts
	 * up unless that chat is activeChat, and closing the chat removes the entry.
	 */
	public HashMap<String, Integer> unreadMessages = new HashMap<>();
	/** Always the sum of unreadMessages. */
	public int unreadMessagesGlobal = 0;
	/** Own nick in the room. */
	public volatile String user;
	/** Nick -> colour name (RED, GREEN, VIOLET, BLUE, PURPLE, ORANGE) from the occupant's rank. */
	public HashMap<String, String> usersColors = new HashMap<>();
	/** Nick -> id of the cached advertiser of that name. */
	public HashMap<String, Integer> usersHirdId = new HashMap<>();
	/**
	 * Null whenever no live session is published; only login sets it, under the lock and only for
	 * the current gen, so readers copy it to a local first.
	 */
	public volatile XMPPConnection connection;
	public volatile MultiUserChat muc;
	/** Watches the connection and reconnects; interrupting it stops it. Never null. */
	public volatile Thread conTimer = new Thread();
	public ChatAdapter mChatAdapter;
	public ChatUserAdapter mChatUserAdapter;
	/** Private chats by the partner's room occupant jid (room1@conference.../Nick). */
	public HashMap<String, ChatAdapter> chatAdapters = new HashMap<>();
	public HashMap<String, Chat> Chats = new HashMap<>();

	private DataStructures.advertiserData advData;
	private ArrayList<DataStructures.AddrCountry> countrys;
	/**
	 * Main-thread handler, created in onCreate; onUi posts through it.
	 */
	private Handler ui;
	/**
	 * Room messages behind mChatAdapter; cleared at every session change.
	 */
	private final List<ChatMessage> roomMessages = new ArrayList<>();
	/**
	 * Newest room message time in epoch ms; 0 at session start, which makes the next join ask for
	 * a fixed history count.
	 */
	private volatile long lastRoomMessageTime = 0;
	/** Bumped by connect and disconnect; work of an older session is dropped. */
	private volatile int session = 0;
	/**
	 * Guarded by the lock on this: written by connect and disconnect, read by login on whatever
	 * thread runs it.
	 */
	private String chatUid, chatPassword, chatNick;
	/** The server refused the login (no chat account) or banned us: no reconnecting. */
	private volatile boolean chatRefused = false;

	static {
		// Index 0 puts PLAIN first in Smack's list of preferred mechanisms.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0); // the chat server offers PLAIN
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ui = new Handler(Looper.getMainLooper());
		// Created once for the app's life; endSession empties roomMessages and notifies this
		// adapter rather than making a new one.
		mChatAdapter = new ChatAdapter(this, roomMessages, 50);
		mChatUserAdapter = new ChatUserAdapter(this, new ArrayList<ChatUser>());
	}

	public DataStructures.advertiserData getAdvData() { return advData; }
	public void setAdvData(DataStructures.advertiserData data) { advData = data; }
	public ArrayList<DataStructures.AddrCountry> getCountrys() { return countrys; }
	public void setCountrys(ArrayList<DataStructures.AddrCountry> list) { countrys = list; }

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True when an active network exists; whether it has finished connecting is not read.
		return cm != null && cm.getActiveNetworkInfo() != null;
	}

	private Dialog alertDialog(Context context, int layout, String title, CharSequence info) {
		Dialog dialog = new Dialog(context);
		// The layouts carry their own titleText, so the window title bar is dropped.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		((TextView) dialog.findViewById(R.id.titleText)).setText(title);
		((TextView) dialog.findViewById(R.id.infoText)).setText(info);
		return dialog;
	}

	/** Shows a message (HTML allowed) with one OK button; closeApp also finishes the activity. */
	public void ShowMessage(final Context context, String message, String title, final boolean closeApp) {
		// A null message shows as empty text; the markup is rendered by Html.fromHtml.
		final Dialog dialog = alertDialog(context, R.layout.alert_dialog, title, Html.fromHtml(message != null ? message : ""));
		dialog.findViewById(R.id.dialogOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only an Activity can be finished; other contexts just lose the dialog.
				if (closeApp && context instanceof Activity) ((Activity) context).finish();
			}
		});
		dialog.show();
	}

	/** Dialog with OK and Mégse (cancel); OK runs onOk after closing the dialog. */
	private void confirm(Context context, String title, String info, final Runnable onOk) {
		final Dialog dialog = alertDialog(context, R.layout.alert_dialog2, title, info);
		dialog.findViewById(R.id.dialogOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { dialog.dismiss(); onOk.run(); }
		});
		dialog.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { dialog.dismiss(); }
		});
		dialog.show();
	}

	/** Asks whether to call the number; OK opens the dialer with it. */
	public void createCallDialog(final Context context, final String phone) {
		confirm(context, "Hívás", phone, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
				// Starting an activity from a non-Activity context needs a new task, or Android
				// refuses the start.
				if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Asks, then drops the private chat with jid and broadcasts _closePrivateCreateDialog (extra
	 * "jid"). Smack still routes the partner's later messages to that Chat, which reopens it.
	 */
	public void createClosePrivateDialog(Context context, final String jid) {
		// Nothing to close: returns without showing a dialog.
		if (context == null || jid == null) return;
		confirm(context, "Beszélgetés bezárása",
				"Bezárod a privát beszélgetést vele: " + StringUtils.parseResource(jid) + "?", new Runnable() {
			@Override
			public void run() {
				Chats.remove(jid);
				chatAdapters.remove(jid);
				unreadMessages.remove(jid);
				// The rebuild drops the closed chat from the list and broadcasts the lowered
				// global unread count.
				getUsers();
				broadcast(new Intent("_closePrivateCreateDialog").putExtra("jid", jid));
			}
		});
	}

	/**
	 * Logs in to the chat server as uid and joins the room as nick; blocking, so call it off the
	 * UI thread. chatEnabled tells whether it worked. Unless the server refused the account,
	 * conTimer then keeps the connection up.
	 */
	public void connect(Context context, String uid, String nick, String password, String sessId) {
		this.sessId = isEmpty(sessId) ? null : sessId;
		// Ends any earlier session first, so an old conTimer and connection never outlive a new
		// connect; gen marks everything this session starts.
		final int gen = endSession();
		// Under the lock because login reads these on the conTimer thread.
		synchronized (this) { chatUid = uid; chatNick = nick; chatPassword = password; }
		user = nick;
		chatRefused = false;
		// Missing credentials leave the chat off with no watcher; chatEnabled is already false
		// from endSession.
		if (isEmpty(uid) || isEmpty(nick) || isEmpty(password)) return;
		chatEnabled = login(gen);
		// A refusal starts no conTimer, so there are no retries until the next connect.
		if (chatRefused) return;
		conTimer = new Thread(new Runnable() {
			@Override
			public void run() { watch(gen); }
		}, "chat-conTimer");
		// Daemon, so it never keeps the VM from exiting.
		conTimer.setDaemon(true);
		conTimer.start();
	}

	/** Leaves the room, disconnects and clears all chat state and the web session id. */
	public void disconnect() {
		sessId = null;
		endSession();
		// Credentials are cleared after endSession; a login already running fails its gen check
		// and closes its own connection.
		synchronized (this) { chatUid = chatNick = chatPassword = null; }
	}

	/** Starts a new session: stops conTimer, closes the connection, clears the chat state. */
	private int endSession() {
		// Taken before the fields are nulled so the old pair can still be closed below.
		final XMPPConnection con = connection;
		final MultiUserChat room = muc;
		final int gen;
		// Bump and null in one locked step, matching the gen checks in login and watch, so a stale
		// login can never publish over a newer session.
		synchronized (this) { gen = ++session; connection = null; muc = null; }
		// Wakes an old watcher from its sleep; its loop also stops because its gen no longer
		// equals session.
		conTimer.interrupt();
		chatEnabled = false;
		lastRoomMessageTime = 0;
		// Closing writes to the socket, which Android forbids on the UI thread.
		if (con != null) new Thread(new Runnable() {
			@Override
			public void run() { close(con, room); }
		}, "chat-close").start();
		// connect runs off the UI thread, so the UI-thread state is cleared by a posted task; when
		// called on the UI thread it happens at once.
		onUi(new Runnable() {
			@Override
			public void run() {
				Chats.clear(); chatAdapters.clear(); unreadMessages.clear();
				usersColors.clear(); usersHirdId.clear(); activeChat = null;
				roomMessages.clear(); mChatAdapter.notifyDataSetChanged();
				mChatUserAdapter.clear(); mChatUserAdapter.notifyDataSetChanged();
				setUnreadGlobal();
			}
		});
		return gen;
	}

	/** conTimer's loop: every few seconds, log in and join again when the connection is down. */
	private void watch(int gen) {
		try {
			// Example: with the 5000 ms interval a dropped link is noticed within about five
			// seconds, then login runs again.
			while (gen == session && !chatRefused) {
				// Sleeps first, since connect has just made its own login attempt.
				Thread.sleep(CHECK_INTERVAL_MS);
				XMPPConnection con = connection;
				MultiUserChat room = muc;
				// Healthy only if connected, authenticated and still joined; any other state is
				// torn down and rebuilt.
				if (con != null && con.isConnected() && con.isAuthenticated() && room != null && room.isJoined()) continue;
				// Checked under the same lock endSession uses, so a newer session's connection is
				// never nulled here.
				synchronized (this) { if (gen != session) return; connection = null; muc = null; }
				if (con != null) close(con, room);
				boolean ok = login(gen);
				// If the session changed during login, chatEnabled is left to the newer session.
				if (gen != session) return;
				chatEnabled = ok;
				// Sent only after a reconnect, never after connect's first login.
				if (ok) broadcast(new Intent("_restart").putExtra("restart", true));
			}
		} catch (InterruptedException e) { /* logout */ }
	}

	/** One login and join; publishes connection and muc when it worked and gen is current. */
	private boolean login(final int gen) {
		String uid, nick, password;
		// Snapshot under the lock; disconnect may clear these meanwhile.
		synchronized (this) { uid = chatUid; nick = chatNick; password = chatPassword; }
		XMPPConnection con = null;
		MultiUserChat room = null;
		try {
			ConnectionConfiguration config = new ConnectionConfiguration(getString(R.string.chatHost), CHAT_PORT, CHAT_DOMAIN);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(true);
			config.setRosterLoadedAtLogin(false);
			config.setReconnectionAllowed(false); // conTimer reconnects
			con = new XMPPConnection(config);
			con.connect();
			con.login(uid, password, CHAT_RESOURCE);
			final XMPPConnection fcon = con;
			// Chats the partner started; ours get the listener in createChat.
			con.getChatManager().addChatListener(new ChatManagerListener() {
				@Override
				public void chatCreated(Chat chat, boolean local) { if (!local) chat.addMessageListener(privateListener(gen)); }
			});
			room = new MultiUserChat(con, CHAT_ROOM);
			room.addMessageListener(roomListener(gen, nick));
			room.addParticipantListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					// Presence from the room of an older session is ignored.
					if (gen != session) return;
					Presence presence = (Presence) packet;
					// Banned: our own leave presence with the outcast affiliation. (Smack's banned()
					// never fires with this server: Smack keeps one status code, here 110, not 301.)
					MUCUser x = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
					if (presence.getType() == Presence.Type.unavailable && (CHAT_ROOM + "/" + nick).equals(presence.getFrom())
							&& x != null && x.getItem() != null && "outcast".equals(x.getItem().getAffiliation())) {
						chatRefused = true;
						chatEnabled = false;
						broadcast(new Intent("_chatDisabled"));
					} else getUsers();
				}
			});
			DiscussionHistory history = new DiscussionHistory();
			// A rejoin asks only for messages after the newest shown, plus one second (10 000 ms
			// gives since 11 000 ms); a fresh session, where the time is 0, asks for the last
			// HISTORY_STANZAS, 20, instead.
			if (lastRoomMessageTime > 0) history.setSince(new Date(lastRoomMessageTime + 1000));
			else history.setMaxStanzas(HISTORY_STANZAS);
			// Waits up to Smack's reply timeout; a server error, such as a forbidden join, throws
			// into the catch below.
			room.join(nick, null, history, SmackConfiguration.getPacketReplyTimeout());
			synchronized (this) {
				// Throwing here sends a login that outlived its session to the catch, which closes
				// the new connection.
				if (gen != session) throw new IllegalStateException("session ended");
				connection = con; muc = room;
			}
			// Posted because Chats is UI-thread state; the replacement Chats carry listeners for
			// this gen, and getUsers then lists the fresh occupants.
			onUi(new Runnable() {
				@Override
				public void run() {
					// Chats of a lost connection cannot send: rebind them to the new one.
					for (String jid : new ArrayList<>(Chats.keySet()))
						Chats.put(jid, fcon.getChatManager().createChat(jid, privateListener(gen)));
					getUsers();
				}
			});
			return true;
		} catch (Exception e) {
			Log.w("Globals", "chat login as " + uid + ": " + e);
			// The server's no: "SASL authentication PLAIN failed: ..." (no chat account) or a
			// forbidden join (banned). Other errors (network, timeouts) are retried.
			XMPPError error = e instanceof XMPPException ? ((XMPPException) e).getXMPPError() : null;
			// String.valueOf turns a null message into "null" so the check never throws; any other
			// failure leaves chatRefused false and conTimer retries.
			if (String.valueOf(e.getMessage()).contains("failed:") || (error != null && "forbidden".equals(error.getCondition())))
				chatRefused = true;
			// room is null when the failure came before it was made; close allows that.
			if (con != null) close(con, room);
			return false;
		}
	}

	private static void close(XMPPConnection con, MultiUserChat room) {
		// Leave errors are ignored because the link may already be dead; the disconnect below
		// still runs.
		try { if (room != null && room.isJoined()) room.leave(); } catch (Exception e) { /* connection gone */ }
		try { con.disconnect(); } catch (Exception e) { Log.w("Globals", "chat disconnect: " + e); }
	}

	private PacketListener roomListener(final int gen, final String nick) {
		return new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				final Message m = (Message) packet;
				// Messages without a body are not listed.
				if (m.getBody() == null) return;
				// The resource of a room jid is the sender's nick.
				final String sender = StringUtils.parseResource(m.getFrom());
				final Date time = timeOf(m);
				// Updated on Smack's thread so the next rejoin's since time is right; Math.max
				// keeps the newest even when history and live messages interleave.
				lastRoomMessageTime = Math.max(lastRoomMessageTime, time.getTime());
				onUi(new Runnable() {
					@Override
					public void run() {
						// Dropped when the session ended before the post ran.
						if (gen != session) return;
						// The room also sends back our own lines, which match nick and are marked
						// not incoming.
						mChatAdapter.add(new ChatMessage(m.getBody(), sender, time, !sender.equals(nick)));
						mChatAdapter.notifyDataSetChanged();
					}
				});
			}
		};
	}

	private MessageListener privateListener(final int gen) {
		return new MessageListener() {
			@Override
			public void processMessage(final Chat chat, final Message m) {
				if (m.getBody() == null) return;
				final String sender = StringUtils.parseResource(m.getFrom());
				final Date time = timeOf(m);
				// The gen check runs on the UI thread, right before any state is touched.
				onUi(new Runnable() {
					@Override
					public void run() { if (gen == session) onPrivateMessage(chat, m.getFrom(), m.getBody(), sender, time); }
				});
			}
		};
	}

	/**
	 * Files a message under its sender's occupant jid: Smack hands a message from an occupant it
	 * has no Chat for to a Chat of the room's bare address, so the sender gets a Chat of her own.
	 */
	private void onPrivateMessage(Chat chat, String jid, String body, String sender, Date time) {
		if (!Chats.containsKey(jid)) {
			// A Chat already bound to this occupant is kept; a Chat of the room's bare address is
			// not, and a Chat of its own is opened instead.
			if (jid.equals(chat.getParticipant())) Chats.put(jid, chat);
			else createChat(jid, null, false);
		}
		ChatAdapter adapter = adapterFor(jid);
		adapter.add(new ChatMessage(body, sender, time, !sender.equals(user)));
		adapter.notifyDataSetChanged();
		// The chat on screen gets the line but no unread count, sound or notice.
		if (jid.equals(activeChat)) return;
		// Example: 2 unread from this jid become 3, then the global sum is recomputed and
		// broadcast.
		unreadMessages.put(jid, unread(jid) + 1);
		setUnreadGlobal();
		broadcast(new Intent("_notifySound").putExtra("jid", jid));
		broadcast(new Intent("_newPrivateMessage").putExtra("name", sender));
		getUsers();
	}

	private static Date timeOf(Message m) {
		// Only a delay stamp gives a message's send time; the current delay element is tried, then
		// the older one, and without either the receive time is used.
		PacketExtension delay = m.getExtension("delay", "urn:xmpp:delay");
		if (delay == null) delay = m.getExtension("x", "jabber:x:delay");
		if (delay instanceof DelayInformation && ((DelayInformation) delay).getStamp() != null)
			return ((DelayInformation) delay).getStamp();
		return new Date();
	}

	/**
	 * Recomputes unreadMessagesGlobal and broadcasts it (onchanged-unreadedglobal) even when
	 * unchanged, so a chat screen that has just registered (it posts getUsers) shows it too.
	 */
	private void setUnreadGlobal() {
		int sum = 0;
		// A null count is skipped.
		for (Integer n : unreadMessages.values()) if (n != null) sum += n;
		unreadMessagesGlobal = sum;
		broadcast(new Intent("onchanged-unreadedglobal").putExtra("unreaded", sum));
	}

	/**
	 * Opens (or reuses) the private chat with jid, an occupant jid room1@conference.../Nick, and
	 * its message list. listener, when given, also hears the chat's messages.
	 */
	public Chat createChat(String jid, MessageListener listener, boolean refreshUsers) {
		Chat chat = Chats.get(jid);
		XMPPConnection con = connection;
		// With no connection and no earlier Chat this returns null, yet still prepares the adapter
		// and the unread entry.
		if (chat == null && con != null) {
			// privateListener gets the session current now, so this listener goes quiet after the
			// next session change.
			chat = con.getChatManager().createChat(jid, privateListener(session));
			Chats.put(jid, chat);
		}
		// The contains check keeps a listener from being added twice, which would deliver each
		// message to it twice.
		if (chat != null && listener != null && !chat.getListeners().contains(listener)) chat.addMessageListener(listener);
		adapterFor(jid);
		// An existing count is kept; a new chat starts at 0.
		if (!unreadMessages.containsKey(jid)) unreadMessages.put(jid, 0);
		if (refreshUsers) getUsers();
		return chat;
	}

	private ChatAdapter adapterFor(String jid) {
		ChatAdapter adapter = chatAdapters.get(jid);
		// Made on first use; kept until the chat is closed or the session ends.
		if (adapter == null) chatAdapters.put(jid, adapter = new ChatAdapter(this, null, 50));
		return adapter;
	}

	/**
	 * Posted, so any thread may call it; a jid without an adapter is ignored.
	 */
	public void refreshAdapter(final String jid) {
		onUi(new Runnable() {
			@Override
			public void run() {
				ChatAdapter adapter = chatAdapters.get(jid);
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		});
	}

	/** Rebuilds mChatUserAdapter: the open private chats, then the room's other occupants. */
	public void getUsers() {
		onUi(new Runnable() {
			@Override
			public void run() {
				// Read once; null while disconnected, which leaves only the open private chats and
				// the headers.
				MultiUserChat room = muc;
				Map<String, Occupant> occupants = new TreeMap<>(); // by jid, so by nick
				String self = null;
				if (room != null) {
					// Our own occupant jid, left out of the participant rows.
					self = room.getRoom() + "/" + room.getNickname();
					for (Iterator<String> it = room.getOccupants(); it.hasNext();) {
						String jid = it.next();
						Occupant o = room.getOccupant(jid);
						// Occupants whose details are not known are skipped.
						if (o != null) occupants.put(jid, o);
					}
			}
			for (Occupant o : occupants.values()) {
				String[] rank = rankOf(o);
				// Colours are only added here; endSession is what clears them.
				if (rank != null && o.getNick() != null) usersColors.put(o.getNick(), rank[2]);
			}
			lookUpAdvertisers(occupants.values());
			ArrayList<ChatUser> rows = new ArrayList<>();
			// Header rows come first and between sections; a private partner no longer in the room
			// has no occupant, so its rank text is null.
			rows.add(new ChatUser("Privát beszélgetések", 0, true, null, false));
			for (String jid : new TreeSet<>(Chats.keySet()))
				rows.add(new ChatUser(jid, unread(jid), false, rankText(occupants.get(jid)), true));
			rows.add(new ChatUser("Résztvevők", 0, true, null, false));
			for (Map.Entry<String, Occupant> e : occupants.entrySet())
				if (!e.getKey().equals(self))
					rows.add(new ChatUser(e.getKey(), unread(e.getKey()), false, rankText(e.getValue()), false));
			setUnreadGlobal();
			// The same adapter is refilled, so views bound to it need no new adapter.
			mChatUserAdapter.clear();
			mChatUserAdapter.addAll(rows);
			mChatUserAdapter.notifyDataSetChanged();
			}
		});
	}

	private int unread(String jid) { Integer n = unreadMessages.get(jid); return n == null ? 0 : n; }

	/** The RANKS row of the occupant's affiliation, else of its role; null when none. */
	private static String[] rankOf(Occupant o) {
		// Affiliation wins over role: an owner with the moderator role shows as Tulajdonos in RED,
		// while a member affiliation is not in RANKS, so a member with the participant role shows
		// as Tag in BLUE.
		for (String[] rank : RANKS) if (o != null && rank[0].equals(o.getAffiliation())) return rank;
		for (String[] rank : RANKS) if (o != null && rank[0].equals(o.getRole())) return rank;
		return null;
	}

	private static String rankText(Occupant o) { String[] r = rankOf(o); return r == null ? null : r[1]; }

	/** usersHirdId from the local advertiser cache: occupants whose nick is an advertiser name. */
	private void lookUpAdvertisers(Iterable<Occupant> occupants) {
		SQLiteDatabase db = null;
		try {
			db = new DatabaseHelper(this).getReadableDatabase();
			for (Occupant o : occupants) {
				if (o.getNick() == null) continue;
				// The nick is passed as a query argument; LIMIT 1 takes a single id when names
				// repeat.
				Cursor c = db.rawQuery("SELECT ID FROM ADVERTISERS WHERE NAME=? LIMIT 1", new String[] { o.getNick() });
				// A nick not found keeps any id stored earlier.
				if (c.moveToFirst()) usersHirdId.put(o.getNick(), c.getInt(0));
				c.close();
			}
		} catch (Exception e) {
			Log.w("Globals", "advertiser lookup: " + e);
		} finally {
			if (db != null) db.close();
		}
	}

	/** Runs r on the UI thread: at once when already there, else posted. */
	private void onUi(Runnable r) {
		// On the main thread the work runs at once, so UI-thread callers see the change before the
		// call returns.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else ui.post(r);
	}

	/**
	 * Local broadcasts stay within this app's process.
	 */
	private void broadcast(Intent intent) { LocalBroadcastManager.getInstance(this).sendBroadcast(intent); }

	private static boolean isEmpty(String s) { return s == null || s.length() == 0; }
}
