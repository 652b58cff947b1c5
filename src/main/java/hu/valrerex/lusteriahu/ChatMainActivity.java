/*
 * Group chat screen: the send button posts the text field's contents as a groupchat message to
 * Globals.CHAT_ROOM over the application-wide connection, and the message and user lists are shown
 * through adapters owned by Globals. Local broadcasts drive the UI: unread counts, restart
 * requests, bans, notification sounds and new-private-message popups. Tapping a user opens
 * ChatActivity for a private chat. Almost every exit (menu buttons, back, a ban, a returning
 * child) puts a "click" extra into the shared back intent, sets result code 11 and finishes, so
 * the caller decides where to go next. Receivers are registered at the end of onCreate and removed
 * by unRegisterReceivers on the menu, back and ban exits.
 */
package hu.valrerex.lusteriahu;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatMainActivity extends Activity {
	Activity mContext;
	/**
	 * One intent is reused for every result; each exit path overwrites its "click" extra just
	 * before setResult(11, back).
	 */
	Intent back = new Intent();
	float dens;
	DataHandler dhandler;
	int selmarkerId = -1;
	private ListView listview;
	int swidth;
	int swidth2;
	int selGenderFilt = -1;
	Handler phandler;
	View tabview;
	boolean searchIsFocused = false;
	boolean listLoading = false;
	boolean listNeedRefilter = false;
	int appStart = 0;
	Dialog filterDialog;
	Dialog langDialog;
	Dialog loginDialog;
	BroadcastReceiver unReadedGlobalReceiver;
	BroadcastReceiver restartReceiver;
	BroadcastReceiver playNotifySound;
	BroadcastReceiver createCloseDialog;
	BroadcastReceiver newMessageNotify;
	BroadcastReceiver mConnReceiver;
	BroadcastReceiver bannedReceiver;
	EditText textMessage;
	boolean searchActive = false;
	ChatAdapter madapter;
	ChatUserAdapter adapter;
	ChatUserAdapter uadapter;
	advListAdapter ladapter;
	String lastMenuText;
	Dialog exitDialog = null;
	MultiUserChat muc;
	MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// finish() does not stop this method, so it returns at once after the chatDisabled
		// result is set, before anything is registered.
		if(!((Globals) getApplication()).chatEnabled) {
			back.putExtra("click","chatDisabled");
			setResult(11, back);
			finish();
			return;
		}		
		setContentView(R.layout.activity_chat);
		mContext = this;
		mp = MediaPlayer.create(this,  R.raw.pop);
		dens=mContext.getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// swidth is 70% and swidth2 is 90% of the screen width, capped at 300dp and 400dp
		// converted to pixels; for example, a 1440px screen at density 2 gives 1008 and 1296,
		// which are capped to 600 and 800.
		swidth=(int)Math.round(metrics.widthPixels*0.7);
		swidth2=(int)Math.round(metrics.widthPixels*0.9);
		int maxSwidth = Math.round(300*dens);
		int maxSwidth2 = Math.round(400*dens);
		if(swidth>maxSwidth) swidth=maxSwidth;
		if(swidth2>maxSwidth2) swidth2=maxSwidth2;
		getResources();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    // A true openDrawer extra opens the END drawer at start, the same drawer that
		    // changeViewBtn toggles.
		    boolean openDrawer = extras.getBoolean("openDrawer");
		    if(openDrawer) {
		    	DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		    	drawer.openDrawer(Gravity.END);
		    }
		}		
		textMessage = (EditText) findViewById(R.id.chatET);;	
		listview = (ListView) findViewById(R.id.listMessages);	
		// The message adapter lives in Globals, so its contents outlive this activity; the send
		// handler notifies that same instance after sending.
		madapter = ((Globals) getApplication()).mChatAdapter;
		listview.setAdapter(madapter);
		ImageButton send = (ImageButton) findViewById(R.id.sendBtn);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					
				// When offline, a message dialog is shown only if a connection object still
				// exists; either way nothing is sent and the field keeps its text.
				if(!((Globals) getApplication()).isNetworkConnected()) {
				    if(((Globals) getApplication()).connection!=null) {
				    	((Globals) getApplication()).ShowMessage(mContext,
								getResources().getString(R.string.lang64),
								getResources().getString(R.string.lang54),
								false);
				    }
					return;
				}	
				// The text is taken as it is, with no trimming or empty check, so an empty field
				// produces a message with an empty body.
				final String text = textMessage.getText().toString();			
				Message msg = new Message(Globals.CHAT_ROOM,Message.Type.groupchat);
				msg.setBody(text);
				// The field is cleared only after a send, so with a null connection the typed text
				// stays in place.
				if(((Globals) getApplication()).connection!=null) {
					((Globals) getApplication()).connection.sendPacket(msg);	 
					((Globals) getApplication()).mChatAdapter.notifyDataSetChanged();	
					textMessage.setText("");
				}						
			}			
		});
		final ListView usersListView = (ListView) findViewById(R.id.listUsers);
		// A failure here, such as a null user adapter in Globals, is only logged, and the user
		// list is then left without an adapter.
		try {
			uadapter = ((Globals) getApplication()).mChatUserAdapter;
			uadapter.setMainChatContext(mContext);
			muc = ((Globals) getApplication()).muc;
			usersListView.setAdapter(uadapter);
		} catch(Exception e) {e.printStackTrace();}
		
		Handler uhandler = new Handler();
		// Posting to the main-thread handler runs getUsers after onCreate returns, not during it.
		uhandler.post(new Runnable() { 
	    	public void run() {
				((Globals) getApplication()).getUsers();	    		
	    	}});
		usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	// This creates the private chat in Globals and records its jid as activeChat,
		    	// which the sound receiver uses to stay silent for that chat. It then toggles the
		    	// END drawer through changeViewBtn (normally closing it) and starts ChatActivity
		    	// with jid and name.
		    	ChatUser user = uadapter.getItem(position);	
				((Globals) getApplication()).createChat(user.getJid(), null, true);
				Bundle bundle = new Bundle();
				bundle.putString("jid", user.getJid());
				bundle.putString("name", user.getUsername());
				((Globals) getApplication()).getUsers();
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtras(bundle);	    	    		
				((Globals) getApplication()).activeChat = user.getJid();
				Log.i("ActiveChat",":"+((Globals) getApplication()).activeChat);
				Button changeCloseBtn = (Button) findViewById(R.id.changeViewBtn);
				changeCloseBtn.performClick();
		    	startActivity(intent);
		    }
		 });
		unReadedGlobalReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				int unreaded = intent.getExtras().getInt("unreaded");
				// A positive count is shown on the unReadedGlobal button; zero or less shows empty
				// text.
				if(unreaded > 0) 
					((Button)findViewById(R.id.unReadedGlobal)).setText(""+unreaded);
				else  ((Button)findViewById(R.id.unReadedGlobal)).setText("");	
			}
		};	
		restartReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean restart = intent.getExtras().getBoolean("restart");
				// A restart is handled by clicking mChat, which unregisters the receivers, returns
				// click=mChat and finishes, so the caller can reopen the chat.
				if(restart) {
					Button mchatBtn = (Button) findViewById(R.id.mChat);					
					mchatBtn.performClick();
				}
			}
			
		};
		bannedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A ban produces the same result as a chat disabled at start: click=chatDisabled
				// with code 11.
				back.putExtra("click","chatDisabled");
				ChatMainActivity.this.setResult(11, back);
				unRegisterReceivers();
				finish();
			}
			
		};
		playNotifySound = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String jid = intent.getExtras().getString("jid");
				// The sound plays when no chat is active, or when the message's jid differs from
				// the active chat; while isPlayingNotify is already true, nothing plays.
				if(!((Globals) getApplication()).isPlayingNotify) {
					if(((Globals) getApplication()).activeChat!=null) {
						if(!((Globals) getApplication()).activeChat.equals(jid)) {
							((Globals) getApplication()).isPlayingNotify = true;
							mp.start();				
							((Globals) getApplication()).isPlayingNotify = false;
						}
					}  else {
						((Globals) getApplication()).isPlayingNotify = true;
						mp.start();				
						((Globals) getApplication()).isPlayingNotify = false;
					}
				}
			}
			
		};
		createCloseDialog = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
			}
			
		};
		newMessageNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LayoutInflater layoutInflater 
			      = (LayoutInflater)getBaseContext()
			      .getSystemService(LAYOUT_INFLATER_SERVICE);  
			    // The popup shows the sender's name centred in the window; menuopener only
			    // supplies the window to show it in.
			    final View popupView = layoutInflater.inflate(R.layout.new_message_popup, null);  
			    final PopupWindow popupWindow = new PopupWindow(
			      popupView, 
			      LayoutParams.WRAP_CONTENT,  
			            LayoutParams.WRAP_CONTENT);  
				final Button menuopener = (Button)findViewById(R.id.menuopener);
				// The popup gets a background drawable so that touches outside it can dismiss it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				TextView user = (TextView)popupView.findViewById(R.id.user);
				String username = intent.getExtras().getString("name");
				user.setText(username);
				popupWindow.showAtLocation(menuopener, Gravity.CENTER, 0, 0);
				// dismiss the popup after five seconds
				final Timer t = new Timer();
				// The Timer fires on its own thread, so dismiss is posted back to the UI thread;
				// cancelling afterwards lets the timer thread end.
				t.schedule(new TimerTask() {
					 public void run() {
						 runOnUiThread(new Runnable() {

						     public void run() {
						    	 popupWindow.dismiss();
						     }
						});
						t.cancel();
					 }
				}, 5000);
				Button btnView = (Button)popupView.findViewById(R.id.viewBtn);
				btnView.setOnClickListener(new View.OnClickListener(){					
					@Override
					public void onClick(View v) {
						Log.i("CLICK","Megnézem is clicked");
					}
					
				});
			}
	
		};
		mConnReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {				
				String net = intent.getExtras().getString("NET");				
				if(net.equals("netUP")) {
				} else if(net.equals("netDOWN")) {
				}
			}
			
		};
		// LocalBroadcastManager delivers only within this process, and the action strings must
		// exactly match those used by the senders.
		LocalBroadcastManager.getInstance(this).registerReceiver(unReadedGlobalReceiver, new IntentFilter("onchanged-unreadedglobal"));
		LocalBroadcastManager.getInstance(this).registerReceiver(createCloseDialog, new IntentFilter("_closePrivateCreateDialog"));
		LocalBroadcastManager.getInstance(this).registerReceiver(newMessageNotify, new IntentFilter("_newPrivateMessage"));
		LocalBroadcastManager.getInstance(this).registerReceiver(restartReceiver, new IntentFilter("_restart"));
		LocalBroadcastManager.getInstance(this).registerReceiver(bannedReceiver, new IntentFilter("_chatDisabled"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mConnReceiver, new IntentFilter("_network"));
		init();
	}
	/**
	 * When a child activity finishes, activeChat is cleared and this screen closes too, returning
	 * click=mpartners.
	 */
	@Override
	public void finishFromChild(Activity child) {
		((Globals) getApplication()).activeChat = null;
		back.putExtra("click","mpartners");
		setResult(11, back);
	    finish();
	    super.finishFromChild(child);
	}
	/**
	 * Any result from any request clears activeChat and closes this screen with click=mpartners,
	 * whatever the request code or data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((Globals) getApplication()).activeChat = null;
		back.putExtra("click","mpartners");
		setResult(11, back);
		finish();
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open END drawer; only a press with that drawer closed leaves with
		// click=mpartners. The START drawer is not checked here.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	    if (drawer.isDrawerOpen(Gravity.END)) 
	    	drawer.closeDrawer(Gravity.END);
	     else {
	    	unRegisterReceivers();
	    	back.putExtra("click","mpartners");
			setResult(11, back);
	        finish();
	    }
	}
	@Override
	protected void onDestroy() {
		// mp is null when onCreate returned early for a disabled chat, or create() failed.
		if (mp != null) mp.release();
		super.onDestroy();
	}
	/**
	 * The menu, back and ban exits call this before finish(). LocalBroadcastManager ignores a
	 * receiver it does not hold, so a repeated call does no harm.
	 */
	public void unRegisterReceivers() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mConnReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(unReadedGlobalReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(restartReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(newMessageNotify);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(createCloseDialog);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(bannedReceiver);
	}
	/**
	 * This sets the logo font and wires every drawer button. It must run after setContentView,
	 * because each view is looked up by id.
	 */
	public void init() {
		Typeface font = Typeface.createFromAsset(getAssets(), "grov_alphabet_bold.otf");
		((TextView)findViewById(R.id.logoText)).setTypeface(font);
		Button menuopener = (Button)findViewById(R.id.menuopener);
		menuopener.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DrawerLayout dlayout = (DrawerLayout)findViewById(R.id.drawer_layout);
				// menuopener toggles the START drawer only; the END drawer is controlled
				// separately by changeViewBtn.
				boolean isOpen = dlayout.isDrawerOpen(Gravity.START);
				if(isOpen) {
					closeMenu();
				} else {					
					openMenu();
				}				
			}			
			
		});
		Button unreadedMessages = (Button)findViewById(R.id.unReadedGlobal);
		// The unread-count button reuses changeViewBtn's handler, so it toggles the END drawer.
		unreadedMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button changeCloseBtn = (Button) findViewById(R.id.changeViewBtn);
				changeCloseBtn.performClick();
			}
			
			
		});
		// Each menu button follows the same pattern: unregister receivers, put its own name as the
		// click extra, set code 11 and finish. mPartner sends "mpartner", which differs from the
		// "mpartners" sent by the back and child paths.
		Button mpartner = (Button)findViewById(R.id.mPartner);
		mpartner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				back.putExtra("click","mpartner");
				setResult(11, back);
				finish();				
			}
			
		});
		Button mmassage = (Button)findViewById(R.id.mMassage);
		mmassage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				back.putExtra("click","mmassage");
				setResult(11, back);
				finish();				
			}
			
		});
		Button mFavorites = (Button)findViewById(R.id.mFavorites);
		mFavorites.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				back.putExtra("click","mFavorites");
				setResult(11, back);
				finish();				
			}
			
		});
		Button mContact = (Button)findViewById(R.id.mContact);
		mContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				back.putExtra("click","mContact");
				setResult(11, back);
				finish();				
			}
			
		});
		Button mTestim = (Button)findViewById(R.id.mTestim);
		mTestim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				back.putExtra("click","mTestim");
				setResult(11, back);
				finish();				
			}
			
		});
		Button mChat = (Button)findViewById(R.id.mChat);
		mChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				back.putExtra("click","mChat");
				setResult(11, back);
				finish();				
			}
			
		});
		Button loginbtn = (Button)findViewById(R.id.loginBtn);
		loginbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				back.putExtra("click","mLogin");
				setResult(11, back);
				finish();				
			}
			
		});
		// changeViewBtn is the single toggle for the END drawer; the user-tap and unread handlers
		// trigger it through performClick.
		Button changeViewBtn = (Button)findViewById(R.id.changeViewBtn);
		changeViewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DrawerLayout dlayout = (DrawerLayout)findViewById(R.id.drawer_layout);
				boolean isOpen = dlayout.isDrawerOpen(Gravity.END);
				if(isOpen) {
					dlayout.closeDrawer(Gravity.END);
				} else {					
					dlayout.openDrawer(Gravity.END);
				}							
			}
			
		});
	}
	private void openMenu() {
		DrawerLayout dlayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		dlayout.openDrawer(Gravity.START);
	}
	private void closeMenu() {
		DrawerLayout dlayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		dlayout.closeDrawer(Gravity.START);
	}
	//Biztos akarod elhagyni az oldalt?
	public void createExitDialog() {
		// Each call builds a new local dialog, which shadows the exitDialog field, so the field
		// stays null. OK finishes and then ends the whole process with System.exit(0); Cancel only
		// dismisses the dialog.
		final Dialog exitDialog = new Dialog(mContext);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exit_confirm_dialog);
        exitDialog.show();
        Button exitbtn = (Button)exitDialog.findViewById(R.id.dialogOk);
        exitbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				finish();
				System.exit(0);				
			}
        	
        });
        Button cancelbtn = (Button)exitDialog.findViewById(R.id.dialogCancel);
        cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();				
			}
        	
        });
	}	
	
}
