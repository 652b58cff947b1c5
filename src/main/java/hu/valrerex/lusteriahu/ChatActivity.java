/*
 * Shows one private chat with the partner named by the intent's "jid" and "name" extras, next to a
 * list of users that can be tapped to switch chats. The message adapter and Chat object come from
 * maps on the Globals application object, keyed by jid, so history outlives any single activity
 * instance. Sending goes through that Chat and then appends a local ChatMessage to the shared
 * adapter. Four local broadcast receivers are registered at the end of onCreate, and each exit
 * path (back, menu opener, user switch) unregisters them and clears or resets Globals.activeChat
 * before finishing.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatActivity extends Activity {
	private ListView listview;
	BroadcastReceiver newMessageNotify;
	BroadcastReceiver unReadedGlobalReceiver;
	String partnerJid;
	EditText textMessage;
	DataHandler dhandler;
	Dialog loginDialog;
	Dialog langDialog;
	Dialog filterDialog;
	int selmarkerId=-1;
	int selGenderFilt=-1;
	float dens;
	int swidth,swidth2;
	boolean searchIsFocused=false;
	boolean listLoading=false;
	boolean listNeedRefilter=false;
	int appStart=0;
	boolean searchActive=false;
	Intent back=new Intent();
	Activity mContext;
	BroadcastReceiver createCloseDialog;
	ChatUserAdapter adapter;
	BroadcastReceiver restartReceiver;
	String lastMenuText;
	ChatUserAdapter uadapter,upadapter;
	advListAdapter ladapter;
	Handler phandler;
	Handler notifyHandler=new Handler();
	Dialog exitDialog=null;
	MultiUserChat muc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_private_chat);
		
		mContext=this;
		dens=mContext.getResources().getDisplayMetrics().density;
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    // swidth is 70% of the screen width capped at 300dp and swidth2 is 90% capped at 400dp;
	    // for example a 1440 px wide screen at density 2 gives 1008 for swidth, which is cut to
	    // the limit of 600.
	    swidth=(int) Math.round(displaymetrics.widthPixels*0.7);
	    swidth2=(int) Math.round(displaymetrics.widthPixels*0.9);
	    int limit=java.lang.Math.round(dens * 300);
	    int limit2=java.lang.Math.round(dens * 400);
	    if (swidth>limit) {
	    	swidth=limit;
	    }
	    if (swidth2>limit2) {
	    	swidth2=limit2;
	    }
		
		getResources();
		// onCreate expects the intent to carry extras with both "jid" and "name"; the "jid" value
		// is read again in the listeners and stored in partnerJid.
		final Bundle bundle = getIntent().getExtras();
		
		Typeface font= Typeface.createFromAsset(getAssets(), "grov_alphabet_bold.otf");
		TextView logoText= (TextView)findViewById(R.id.logoText);
		logoText.setTypeface(font);
		
		TextView menuText= (TextView)findViewById(R.id.menuText);
		menuText.setText(bundle.getString("name"));
		
		textMessage = (EditText) findViewById(R.id.chatET);
		listview = (ListView) findViewById(R.id.listMessages);
		// Both the adapter and the Chat are looked up in shared maps by the partner jid, so this
		// screen shows whatever history is already stored for that partner.
		final ChatAdapter adapter = ((Globals) getApplication()).chatAdapters.get(bundle.getString("jid"));
		Chat chat = ((Globals) getApplication()).Chats.get(bundle.getString("jid"));
		listview.setAdapter(adapter);
		((Globals) getApplication()).refreshAdapter(bundle.getString("jid"));
		partnerJid=bundle.getString("jid");
		
		final Chat finchat= chat;
		
		ImageButton send= (ImageButton)findViewById(R.id.sendBtn);
		send.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        
		        String message=textMessage.getText().toString();
		        // The offline message appears only when the network is down and a connection
		        // object exists; with a null connection the send is attempted anyway.
		        if (!((Globals)getApplication()).isNetworkConnected() && ((Globals)getApplication()).connection!=null) {
		        	((Globals)getApplication()).ShowMessage(mContext,getResources().getString(R.string.lang64), getResources().getString(R.string.lang54), false);
		
			    } else {
			    
			    	try {
				        // The field is cleared and the local copy added only if sendMessage did
				        // not throw; on an XMPPException the text stays in the field, and
				        // refreshAdapter runs in both cases.
				        finchat.sendMessage(message);
				        
				        textMessage.setText("");
				        // The stored copy is trimmed while the text actually sent is not, and the
				        // sender is the current Globals.user.
				        ChatMessage mess=new ChatMessage(message.trim(),((Globals)getApplication()).user,new Date(),false);
				        adapter.add(mess);
					    
					} catch (XMPPException e) {
						e.printStackTrace();
					}
					((Globals)getApplication()).refreshAdapter(bundle.getString("jid"));
				}
		        
		    }
		});
		
		((Globals)getApplication()).unreadMessages.put(bundle.getString("jid"), 0);
		((Globals)getApplication()).getUsers(); 
		
		ListView usersListView = (ListView) findViewById(R.id.listUsers);
		
		// The user list adapter is shared application state; setPrivateContext points it at this
		// activity instance.
		uadapter= ((Globals)getApplication()).mChatUserAdapter; 
		uadapter.setPrivateContext(mContext);
	
		muc=((Globals)getApplication()).muc;
		
		 
		 usersListView.setAdapter(uadapter);
		 ((Globals)getApplication()).getUsers();
		 // Tapping a user switches chats: this instance releases its receivers and finishes, and a
		 // new ChatActivity is started for the chosen jid, with activeChat set first.
		 usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				  @Override
				  public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					  ChatUser user=uadapter.getItem(position);
					  ((Globals)getApplication()).createChat(user.getJid(), null,true);
					  Bundle bundle=new Bundle();
					  bundle.putString("jid",user.getJid());
					  bundle.putString("name",user.getUsername());
					  final Handler uhandler=new Handler();
					  uhandler.post(new Runnable(){

							@Override
							public void run() {
								((Globals)getApplication()).getUsers();
							}
							  
						  });
						  
					  Intent intent = new Intent(mContext, ChatActivity.class);
					  intent.putExtras(bundle); 
					  ((Globals)getApplication()).activeChat=user.getJid();
					  
					  unRegisterReceivers();
					  finish();
					  startActivity(intent); 
				  }          
		 } );
		
		// Whenever the global unread state changes, this chat's count is forced back to 0, so
		// messages arriving while it is open are not counted as unread.
		unReadedGlobalReceiver= new BroadcastReceiver(){
        	@Override
        	public void onReceive(android.content.Context context, Intent intent) {
    	
        		((Globals)getApplication()).unreadMessages.put(partnerJid, 0);
        	}
        };
        
		 
		 // A "_restart" broadcast with "restart" set to true closes this screen by clicking the
		 // menu opener, whose listener from init() does the cleanup.
		 restartReceiver= new BroadcastReceiver() {
     	 	@Override
     	 	public void onReceive(Context context, Intent intent) {
     			boolean restart=intent.getExtras().getBoolean("restart");
     			if (restart) {
     				Button menuopener=(Button)findViewById(R.id.menuopener);
     				menuopener.performClick();
     			}
     		}
     	 };
     	 	
     	 	
     	 // When the closed chat is this one, performClick runs the menu opener's listener from
     	 // init(), which unregisters the receivers, clears activeChat and finishes.
     	 createCloseDialog=new BroadcastReceiver() {
      	 	@Override
      	 	public void onReceive(Context context, Intent intent) {
      	 		Button menuopener=(Button)findViewById(R.id.menuopener);
      	 		String jid=intent.getExtras().getString("jid");
				
				Log.i("ActiveChat", ":"+((Globals)getApplication()).activeChat);
				if (((Globals)getApplication()).activeChat!=null && ((Globals)getApplication()).activeChat.equals(jid)) {
					 
				     menuopener.performClick();
				     finish();
				}
      		}
      	 };
      	
      	// Shows a popup with the sender's name centred over the window for a new private message,
      	// then removes it after 5000 ms.
      	newMessageNotify= new BroadcastReceiver() {
        	 	@Override
        	 	public void onReceive(Context context, Intent intent) {
        			
        			LayoutInflater layoutInflater     = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			View popupView = layoutInflater.inflate(R.layout.new_message_popup, null);  
        			final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        			final Button menuopener=(Button)findViewById(R.id.menuopener);
        			// A background drawable is set because PopupWindow only reacts to outside
        			// touches when it has one.
        			popupWindow.setBackgroundDrawable(new BitmapDrawable());
        			 
        			popupWindow.setOutsideTouchable(true);
        			  
        			final TextView user=(TextView)popupView.findViewById(R.id.user);
        			final String username=intent.getExtras().getString("name");
        			user.setText(username);
        			popupWindow.showAtLocation(menuopener, Gravity.CENTER, 0, 0);
        			final Timer t = new Timer();
					t.schedule(new TimerTask() {
					    @Override
					    public void run() {
					    	
        			    	// The Timer fires on its own thread, so the dismissal is posted to the
        			    	// UI thread; t.cancel() then ends that single-use timer thread.
        			    	ChatActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									 popupWindow.dismiss();
								}
        			    		
        			    	});
					        t.cancel();
					    }
				    }, 5000);
        			 
        			Button btnView = (Button) popupView.findViewById(R.id.viewBtn);
        			btnView.setOnClickListener(new View.OnClickListener() {
        			    @Override
        			    public void onClick(View v) {
        			        Log.i("CLICK", "Megnézem is clicked");
        			    }});
        		}
        	 };
      	
      	 
      	// The action strings here must match the ones senders broadcast; receivers only hear local
      	// broadcasts from this app process.
      	LocalBroadcastManager.getInstance(this).registerReceiver(unReadedGlobalReceiver, new IntentFilter("onchanged-unreadedglobal"));
      	LocalBroadcastManager.getInstance(this).registerReceiver(restartReceiver,new IntentFilter("_restart"));
      	LocalBroadcastManager.getInstance(this).registerReceiver(createCloseDialog,new IntentFilter("_closePrivateCreateDialog"));
      	LocalBroadcastManager.getInstance(this).registerReceiver(newMessageNotify,new IntentFilter("_newPrivateMessage"));
      	
		init();
		
		
	}
	
	
	
	
	/**
	 * Every exit path calls this before finish() so the four receivers, which hold references to
	 * this activity, stop receiving.
	 */
	public void unRegisterReceivers() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(restartReceiver);
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(createCloseDialog);
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(newMessageNotify);
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(unReadedGlobalReceiver);
	}
	@Override
	public void onBackPressed() {
		// Back first closes the end drawer if it is open; only with the drawer closed does it
		// clear activeChat, release the receivers and leave.
		final DrawerLayout drawer = ((DrawerLayout)findViewById(R.id.drawer_layout));
		if( drawer.isDrawerOpen(Gravity.END) ) {
			drawer.closeDrawer(Gravity.END);
		} else {
			((Globals)getApplication()).activeChat=null;
			unRegisterReceivers();
			super.onBackPressed();
        	finish();
        }
	}
        
       
	
    /**
     * Makes the menu opener act as a close button; restartReceiver and createCloseDialog rely on
     * this listener through performClick, so init() must have run before they act.
     */
    public void init() {
    	
    	Button menuopener=(Button)findViewById(R.id.menuopener);
    	
    	
    	menuopener.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				unRegisterReceivers();
				((Globals)getApplication()).activeChat=null;
				finish();
			}
		});
    	
    }
    
   
    
    
}
