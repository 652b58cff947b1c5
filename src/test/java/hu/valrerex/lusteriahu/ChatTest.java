/*
 * End-to-end tests of the app's chat screens. They cover the group room, private chats, unread
 * counting with badge, popup and sound, closing chats, history replay after a new login,
 * reconnecting after a dropped connection, and refusal after a ban or without chat rights. The app
 * runs under Robolectric against the local chat server. Extra Smack connections on one peer
 * account join the same room under their own nicks and record what they receive. Screens are
 * chained by hand: openChat() and tap() build the activity that was asked to start, and back()
 * hands a finished screen's result to main.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import hu.valrerex.lusteriahu2.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The group chat, the private chat and the refused chat on the prosody chat server; Bela, the other occupant, is a Smack connection. */
public class ChatTest extends AppTest {
	/**
	 * Occupant JIDs have the form room/nick; private messages are sent to and come from these
	 * addresses.
	 */
	static final String ANNA = Globals.CHAT_ROOM + "/Anna", BELA = Globals.CHAT_ROOM + "/Bela", FANNI = Globals.CHAT_ROOM + "/Fanni";
	MainActivity main;
	/** Sessions of Bela's account in room1: Bela's first. */
	final List<XMPPConnection> peers = new CopyOnWriteArrayList<>();
	MultiUserChat peerRoom;
	/** The chat screen chatScreen() built last. */
	ActivityController<ChatMainActivity> screen;
	/** "from: body" of what Bela receives, and of what Fanni receives. */
	final List<String> belaGot = new CopyOnWriteArrayList<>(), fanniGot = new CopyOnWriteArrayList<>();

	@Before
	public void soundLastsAMinute() {
		// Gives every media source a 60000 ms duration and no preparation delay, so the shadow
		// MediaPlayer's state can be checked after the notification sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void hangUp() {
		// Closes every peer session the test opened, including the extra nicks added through
		// joins().
		for (XMPPConnection peer : peers) peer.disconnect();
	}

	Globals g() { return (Globals) main.getApplication(); }

	/**
	 * The nanoTime suffix keeps every text distinct, so find() matches only what this test sent.
	 */
	static String unique(String s) { return s + " " + System.nanoTime(); }

	void belaJoins() throws Exception {
		peerRoom = joins("Bela", belaGot);
	}

	/** A new session of Bela's account joins room1 as nick; what it receives goes to got. */
	MultiUserChat joins(String nick, List<String> got) throws Exception {
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", Globals.CHAT_PORT, Globals.CHAT_DOMAIN);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection peer = new XMPPConnection(cfg);
		peers.add(peer);
		peer.connect();
		// Every session logs in to the same account with the nick as its resource, so each session
		// is a separate occupant.
		peer.login("102", "bela123", nick);
		// For private chats, a listener is added to each chat this session creates or receives,
		// recording the sender and body.
		peer.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((c, m) -> got.add(m.getFrom() + ": " + m.getBody())));
		MultiUserChat room = new MultiUserChat(peer, Globals.CHAT_ROOM);
		// Listeners run on Smack's threads while the test thread reads the lists, which is why the
		// received lists are copy-on-write.
		room.addMessageListener(p -> got.add(p.getFrom() + ": " + ((Message) p).getBody()));
		DiscussionHistory none = new DiscussionHistory();
		// Zero history stanzas, so the session records only messages sent after it joins; 5000 ms
		// is the join timeout.
		none.setMaxStanzas(0);
		room.join(nick, null, none, 5000);
		return room;
	}

	void belaWrites(String text) throws Exception {
		// Uses the first session, the one from belaJoins(), and sends a private message to the app
		// user's occupant JID.
		peers.get(0).getChatManager().createChat(ANNA, null).sendMessage(text);
	}

	ChatMainActivity openChat() {
		click(main.findViewById(R.id.mChat));
		return chatScreen();
	}

	ChatMainActivity chatScreen() {
		// Takes the intent main started for a result and builds the chat screen from it; the
		// controller is kept for later lifecycle steps.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(ChatMainActivity.class, i).setup();
		ChatMainActivity c = screen.get();
		// Switching shown makes settle() draw the chat screen.
		shown = c;
		settle();
		return c;
	}

	/** Hands a finished chat screen's result to main, as the system does. */
	void back(ChatMainActivity c) {
		assertTrue(c.isFinishing());
		// Delivers the finished screen's result code and data to main as an activity result, then
		// draws main again.
		shadowOf(main).receiveResult(new Intent(main, ChatMainActivity.class), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		shown = main;
		settle();
	}

	static void say(Activity a, String text) {
		((EditText) a.findViewById(R.id.chatET)).setText(text);
		click(a.findViewById(R.id.sendBtn));
	}

	static ChatMessage find(ChatAdapter list, String text) {
		// A linear scan by exact text; a null adapter, as for a chat that was never opened, gives
		// null.
		for (int i = 0; list != null && i < list.getCount(); i++) if (list.getItem(i).getText().equals(text)) return list.getItem(i);
		return null;
	}

	/** The row of jid in the screen's user list, in the private or the occupant section. */
	static View row(Activity a, String jid, boolean priv) {
		ListView users = (ListView) a.findViewById(R.id.listUsers);
		for (int i = 0; i < users.getAdapter().getCount(); i++) {
			ChatUser u = (ChatUser) users.getAdapter().getItem(i);
			// Calling getView with no convertView inflates a fresh row whose texts can be read.
			if (jid.equals(u.getJid()) && u.isPrivate() == priv) return users.getAdapter().getView(i, null, users);
		}
		return null;
	}

	/** Taps the occupant row of jid; the private chat it starts. */
	static ChatActivity tap(Activity a, String jid) throws Exception {
		waitFor("listed", () -> row(a, jid, false) != null);
		ListView users = (ListView) a.findViewById(R.id.listUsers);
		// Finds the position of the first item with this JID, in either section; the wait above
		// guarantees the loop ends.
		int pos = 0;
		while (!jid.equals(((ChatUser) users.getAdapter().getItem(pos)).getJid())) pos++;
		// The position doubles as the item id.
		users.performItemClick(users.getAdapter().getView(pos, null, users), pos, pos);
		// The private chat is the next activity the screen started; it is built and set up here.
		ChatActivity pc = Robolectric.buildActivity(ChatActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		shown = pc;
		settle();
		return pc;
	}

	/**
	 * The text of the unread counter view, which is empty when nothing is unread.
	 */
	static String badge(Activity a) { return text(a.getWindow().getDecorView(), R.id.unReadedGlobal); }

	@Test
	public void groupChatSendsShowsAndListsTheOccupants() throws Exception {
		// Joining before the app makes the peer the room's first occupant.
		belaJoins();
		main = startMain();
		login(main, "anna", "anna123");
		assertTrue(g().chatEnabled);
		ChatMainActivity c = openChat();
		// The switch button opens the occupant drawer at the end edge.
		click(c.findViewById(R.id.changeViewBtn));
		assertTrue(((DrawerLayout) c.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
		waitFor("Bela listed", () -> row(c, BELA, false) != null);
		assertEquals("Bela", text(row(c, BELA, false), R.id.userName));
		assertEquals("Tulajdonos", text(row(c, BELA, false), R.id.userRank)); // the room's first joiner owns it

		String one = unique("first"), two = unique("second"), three = unique("from Bela");
		say(c, one);
		say(c, two);
		// Sending clears the input field.
		assertEquals("", text(c.getWindow().getDecorView(), R.id.chatET));
		// Both messages must reach the group adapter, with the app user as sender.
		waitFor("both echoed", () -> find(g().mChatAdapter, two) != null && find(g().mChatAdapter, one) != null);
		assertEquals("Anna", find(g().mChatAdapter, one).getSender());
		// The peer received both messages through the room, sent from the app user's occupant JID.
		assertTrue(belaGot.contains(ANNA + ": " + one) && belaGot.contains(ANNA + ": " + two));
		peerRoom.sendMessage(three);
		waitFor("Bela's message", () -> find(g().mChatAdapter, three) != null);
		assertEquals("Bela", find(g().mChatAdapter, three).getSender());
		ListView messages = (ListView) c.findViewById(R.id.listMessages);
		// The list's last row shows the peer's message, so new messages are appended at the end.
		assertEquals(three, text(messages.getAdapter().getView(messages.getCount() - 1, null, messages), R.id.text1));

		// offline, sending shows the no-network notice and keeps the text
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A null active network makes the app see itself as offline; the original network info is
		// restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		String four = unique("offline");
		say(c, four);
		// While offline, the info dialog shows the lang64 text and the input keeps the unsent
		// message.
		assertEquals(main.getString(R.string.lang64), text(latestDialog().getWindow().getDecorView(), R.id.infoText));
		assertEquals(four, text(c.getWindow().getDecorView(), R.id.chatET));
		shadowOf(cm).setActiveNetworkInfo(net);
		// Tapping send again sends the kept text once the network is back.
		click(c.findViewById(R.id.sendBtn));
		waitFor("sent once online", () -> find(g().mChatAdapter, four) != null);
	}

	@Test
	public void privateChatBothWaysWithUnreadBadgePopupSoundAndClose() throws Exception {
		belaJoins();
		main = startMain();
		login(main, "anna", "anna123");
		ChatMainActivity c = openChat();
		ChatActivity pc = tap(c, BELA);
		// Opening the private chat makes its occupant JID the active chat.
		assertEquals(BELA, g().activeChat);
		assertEquals("Bela", text(pc.getWindow().getDecorView(), R.id.menuText));
		String mine = unique("hi Bela"), his = unique("hi Anna"), later = unique("are you there");
		say(pc, mine);
		waitFor("Bela got it", () -> belaGot.contains(ANNA + ": " + mine));
		ChatAdapter talk = g().chatAdapters.get(BELA);
		// The app user's own messages are outgoing, and the peer's messages are incoming.
		assertFalse(find(talk, mine).isIncoming());
		belaWrites(his);
		waitFor("reply shown", () -> find(talk, his) != null);
		assertTrue(find(talk, his).isIncoming());
		// in the open chat: no count, no sound
		assertEquals(0, g().unreadMessagesGlobal);
		// Like the zero count, the player staying PREPARED shows that a message in the open chat
		// played no sound.
		assertEquals(State.PREPARED, shadowOf(main.mp).getState());

		// a second occupant's first messages get her own chat, counted while Bela's is open
		joins("Fanni", fanniGot);
		String hers = unique("Szia, Fanni vagyok."), again = unique("Írj vissza!"), reply = unique("Szia Fanni");
		// peers.get(1) is the second session; each createChat call opens a new chat to the same
		// JID.
		peers.get(1).getChatManager().createChat(ANNA, null).sendMessage(hers);
		peers.get(1).getChatManager().createChat(ANNA, null).sendMessage(again);
		// Two messages from an occupant whose chat is not open count 2, both globally and under
		// that JID.
		waitFor("Fanni counted", () -> g().unreadMessagesGlobal == 2);
		assertEquals(Integer.valueOf(2), g().unreadMessages.get(FANNI));
		assertNull(find(talk, hers));
		// Tapping from inside the open private chat switches to the new occupant's chat.
		ChatActivity fc = tap(pc, FANNI);
		assertFalse(listening(pc)); // the chat left behind hears no more
		// Messages received before the chat was opened are already in its adapter.
		assertTrue(find(g().chatAdapters.get(FANNI), again).isIncoming());
		say(fc, reply);
		waitFor("Fanni got the reply", () -> fanniGot.contains(ANNA + ": " + reply));
		// The reply reaches only the second occupant.
		assertFalse(belaGot.contains(ANNA + ": " + reply));

		// The menu opener finishes the private chat and clears the active chat.
		click(fc.findViewById(R.id.menuopener));
		assertTrue(fc.isFinishing());
		assertNull(g().activeChat);
		shown = c;
		belaWrites(later);
		// With no private chat open, the peer's message counts 1. It shows on both badges and on
		// the private row, opens a popup naming the sender, and starts the sound.
		waitFor("counted", () -> g().unreadMessagesGlobal == 1);
		assertEquals("1", badge(main));
		assertEquals("1", badge(c));
		assertEquals("1", text(row(c, BELA, true), R.id.unReaded));
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("Bela", text(popup.getContentView(), R.id.user));
		assertEquals(State.STARTED, shadowOf(main.mp).getState());

		// closing asks first; Mégse keeps the chat
		click(row(c, BELA, true).findViewById(R.id.close_btn));
		click(latestDialog().findViewById(R.id.dialogCancel));
		assertTrue(g().Chats.containsKey(BELA));
		click(row(c, BELA, true).findViewById(R.id.close_btn));
		// Confirming removes the chat and its private row, and clears the badges.
		click(latestDialog().findViewById(R.id.dialogOk));
		assertFalse(g().Chats.containsKey(BELA));
		assertNull(row(c, BELA, true));
		assertEquals("", badge(main));
		assertEquals("", badge(c));
	}

	@Test
	public void chatWithoutChatRightsShowsTheChatLevelError() throws Exception {
		main = startMain();
		login(main, "anna", "wrong");
		// A wrong password shows the login error in the info dialog, and the user stays logged
		// out.
		assertEquals("Hibás felhasználónév vagy jelszó!", text(latestDialog().getWindow().getDecorView(), R.id.infoText));
		click(latestDialog().findViewById(R.id.dialogOk));
		click(main.findViewById(R.id.mChat)); // not logged in: the login dialog again
		assertTrue(main.loginDialog.isShowing());
		click(main.loginDialog.findViewById(R.id.dialogCancel));
		// This account logs in but has no chat rights, so chatEnabled stays false.
		login(main, "csaba", "csaba123");
		assertTrue(g().logined);
		assertFalse(g().chatEnabled);
		click(main.findViewById(R.id.mChat));
		// No chat screen starts; the chat-level error dialog appears instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.chatminlevelerrortitle), text(latestDialog().getWindow().getDecorView(), R.id.titleText));
	}

	@Test
	public void unreadCountsOnlyMessagesOutsideTheOpenChat() throws Exception {
		belaJoins();
		main = startMain();
		login(main, "anna", "anna123");
		String one = unique("one"), two = unique("two"), three = unique("three");
		belaWrites(one);
		belaWrites(two);
		// Two private messages that arrive before any chat screen opens count 2.
		waitFor("two counted", () -> g().unreadMessagesGlobal == 2);
		assertEquals(Integer.valueOf(2), g().unreadMessages.get(BELA));
		assertEquals("2", badge(main));
		// the chat screen opens on the user list and shows the count at once
		ChatMainActivity c = openChat();
		assertTrue(((DrawerLayout) c.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
		assertEquals("2", badge(c));
		ChatActivity pc = tap(c, BELA);
		// Opening the private chat shows both messages and clears the counts and badges.
		assertEquals(2, g().chatAdapters.get(BELA).getCount());
		assertEquals(0, g().unreadMessagesGlobal);
		assertEquals("", badge(c));
		assertEquals("", badge(main));
		// With the player paused first, a new sound would move it to STARTED; it staying PAUSED
		// shows none played.
		main.mp.pause();
		belaWrites(three);
		waitFor("shown", () -> find(g().chatAdapters.get(BELA), three) != null);
		// The per-JID entry stays in the map at 0 rather than being removed.
		assertEquals(Integer.valueOf(0), g().unreadMessages.get(BELA));
		assertEquals(State.PAUSED, shadowOf(main.mp).getState());
	}

	@Test
	public void ownMessagesAreOutgoingAlsoInTheRoomHistory() throws Exception {
		belaJoins();
		String his = unique("before Anna"), mine = unique("Anna's");
		// Sent before the app joins, so this message reaches the app only through the room
		// history.
		peerRoom.sendMessage(his);
		main = startMain();
		login(main, "anna", "anna123");
		ChatMainActivity c = openChat();
		waitFor("history", () -> find(g().mChatAdapter, his) != null);
		// History from another occupant is incoming; the app's own echo is outgoing.
		assertTrue(find(g().mChatAdapter, his).isIncoming());
		say(c, mine);
		waitFor("echo", () -> find(g().mChatAdapter, mine) != null);
		assertFalse(find(g().mChatAdapter, mine).isIncoming());

		// log out from the chat screen and in again: the room's history brings both back, once
		click(c.findViewById(R.id.loginBtn));
		// The chat screen's login button logged out and finished the screen, and its result now
		// goes to main.
		back(c);
		assertFalse(listening(c)); // nothing of the screen stays registered, and its end frees its player
		// Ending the screen's lifecycle is what takes its player to END.
		screen.pause().stop().destroy();
		assertEquals(State.END, shadowOf(c.mp).getState());
		// Once logged out, main's login button shows the lang42 text again and the group adapter
		// is emptied.
		waitFor("logged out", () -> main.getString(R.string.lang42).equals(text(main.getWindow().getDecorView(), R.id.loginBtn)));
		assertEquals(0, g().mChatAdapter.getCount());
		login(main, "anna", "anna123");
		c = openChat();
		waitFor("history again", () -> find(g().mChatAdapter, mine) != null && find(g().mChatAdapter, his) != null);
		assertFalse(find(g().mChatAdapter, mine).isIncoming());
		assertTrue(find(g().mChatAdapter, his).isIncoming());
		// After the new login, the history replays the app's own message; it must appear exactly
		// once and still be outgoing.
		int n = 0;
		for (int i = 0; i < g().mChatAdapter.getCount(); i++) if (g().mChatAdapter.getItem(i).getText().equals(mine)) n++;
		assertEquals(1, n);
	}

	@Test
	public void closingTheOpenChatEndsItAndBelasNextMessageStartsItAfresh() throws Exception {
		belaJoins();
		main = startMain();
		login(main, "anna", "anna123");
		ChatMainActivity c = openChat();
		ChatActivity pc = tap(c, BELA);
		String first = unique("first"), next = unique("next");
		say(pc, first);
		// After the first message, the occupant appears in the private section.
		waitFor("listed as private", () -> row(pc, BELA, true) != null);
		click(row(pc, BELA, true).findViewById(R.id.close_btn));
		// The close confirmation names the occupant.
		assertTrue(text(latestDialog().getWindow().getDecorView(), R.id.infoText).contains("Bela"));
		click(latestDialog().findViewById(R.id.dialogOk));
		// Confirming while that chat is open finishes it, clears the active chat and drops its
		// adapter.
		assertTrue(pc.isFinishing());
		assertNull(g().activeChat);
		assertFalse(g().chatAdapters.containsKey(BELA));
		shown = c;
		belaWrites(next);
		waitFor("reopened", () -> g().unreadMessagesGlobal == 1);
		// The next message starts a new adapter without the earlier text, and it counts as unread.
		assertNull(find(g().chatAdapters.get(BELA), first));
		assertTrue(find(g().chatAdapters.get(BELA), next).isIncoming());
		assertEquals("1", text(row(c, BELA, true), R.id.unReaded));
	}

	@Test
	public void aLostConnectionIsRejoinedButABanEndsTheChat() throws Exception {
		belaJoins();
		main = startMain();
		login(main, "anna", "anna123");
		ChatMainActivity c = openChat();
		XMPPConnection lost = g().connection;
		// Disconnects from another thread, so this thread keeps running the looper while the app
		// notices the loss.
		new Thread(lost::disconnect).start();
		waitFor("rejoined", c::isFinishing); // conTimer logs in again and restarts the chat screen
		// The finished screen's result asks main to reopen the chat; back() delivers it and
		// chatScreen() builds the new screen.
		assertEquals("mChat", shadowOf(c).getResultIntent().getStringExtra("click"));
		back(c);
		ChatMainActivity again = chatScreen();
		// The reopened chat runs on a new connection, with chat still enabled.
		assertTrue(g().chatEnabled && g().connection != lost);
		waitFor("Anna back in the room", () -> peerRoom.getOccupant(ANNA) != null);

		// The peer bans the account by its bare JID with a reason, which must make the app leave
		// the chat.
		peerRoom.banUser("101@" + Globals.CHAT_DOMAIN, "ki");
		waitFor("sent away", again::isFinishing);
		assertFalse(listening(again));
		// The result tells main that chat is disabled, and main then shows the chat-level error.
		assertEquals("chatDisabled", shadowOf(again).getResultIntent().getStringExtra("click"));
		back(again);
		assertEquals(main.getString(R.string.chatminlevelerrortitle), text(latestDialog().getWindow().getDecorView(), R.id.titleText));
		click(latestDialog().findViewById(R.id.dialogOk));
		assertFalse(g().chatEnabled);
		// The conTimer thread stops once chat is disabled.
		waitFor("conTimer ends at its next check", () -> !g().conTimer.isAlive());

		// logging in again: the room refuses the join, and nothing keeps retrying
		click(main.findViewById(R.id.loginBtn));
		// The login button logs out first; the test waits for its label to change back before
		// logging in again.
		waitFor("logged out", () -> main.getString(R.string.lang42).equals(text(main.getWindow().getDecorView(), R.id.loginBtn)));
		login(main, "anna", "anna123");
		assertFalse(g().chatEnabled);
		// conTimer stays stopped after the refused join.
		assertFalse(g().conTimer.isAlive());
		click(main.findViewById(R.id.mChat));
		assertEquals(main.getString(R.string.chatminlevelerrortitle), text(latestDialog().getWindow().getDecorView(), R.id.titleText));
	}
}
