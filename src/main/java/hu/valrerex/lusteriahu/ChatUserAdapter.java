/*
 * Turns a list of ChatUser entries into list rows. Section entries become plain labels with no
 * click or long-click handling. User entries show the unread count, name and rank, a close button
 * for private chats, and a profile button when Globals.usersHirdId holds a positive id for the
 * username. The list passed in is held by reference, so add, addAll and clear change the caller's
 * list, and the caller must call notifyDataSetChanged afterwards. The close dialog takes its
 * context from getCurrentScope, so both context setters should run before rows are shown.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;
import java.util.List;

public class ChatUserAdapter extends BaseAdapter{
	
	private Context context;
	/**
	 * Activity contexts handed out by getCurrentScope; both stay null until their setters run.
	 */
	private Context ChatActivityContext;
	private Context ChatMainActivityContext;
	private final List<ChatUser> chatUsers;
	
	public ChatUserAdapter (Context context, List<ChatUser> chatUsers) {
		this.context = context;
		this.chatUsers = chatUsers;
	}
	
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return chatUsers != null ? chatUsers.size() : 0;
    }

    public ChatUser getItem(int position) {
        return chatUsers != null ? chatUsers.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public void setMainChatContext(Context context) {
    	ChatMainActivityContext = context;
    }
    
    public void setPrivateContext(Context context) {
    	ChatActivityContext = context;
    }
    
    /**
     * Returns the main chat context while Globals.activeChat is null and the private chat context
     * otherwise; either may be null if its setter was never called.
     */
    public Context getCurrentScope() {
    	if (((Globals) context.getApplicationContext()).activeChat == null) {
    		return ChatMainActivityContext;
    	}else {
    		return ChatActivityContext;
    	}
    }
    
    /**
     * convertView is not reused: every call inflates a new row from the section or user layout.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v;

        final ChatUser chatUser = getItem(position);
        LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (chatUser.isSection()) {
            v = vi.inflate(R.layout.list_user_section, null);
            v.setOnClickListener(null);
            v.setOnLongClickListener(null);
            v.setLongClickable(false);

            TextView sectionView = (TextView) v.findViewById(R.id.listLabel);
            sectionView.setText(chatUser.getLabel());
        }
        else {
        	v = vi.inflate(R.layout.list_users, null);        	
        	TextView unReaded = (TextView) v.findViewById(R.id.unReaded);
        	TextView username = (TextView) v.findViewById(R.id.userName);
        	TextView userrank = (TextView) v.findViewById(R.id.userRank);
        	Button advbtn = (Button) v.findViewById(R.id.adv_btn);
        	Button closebtn = (Button) v.findViewById(R.id.close_btn);
        	TextView placeholder = (TextView) v.findViewById(R.id.placeholder);
        	if (unReaded != null) {
        		// Appending an empty string sends text to setText; a bare int would be read as a
        		// resource id.
        		unReaded.setText(chatUser.getUnreaded()+"");
        	}
        	if (username != null) {
        		username.setText(chatUser.getUsername());
        	}
        	if (userrank != null) {
        		userrank.setText(chatUser.getRank());
        	}
        	// For example, 3 unread hides the placeholder and shows 3, while 0 shows the
        	// placeholder instead.
        	if (chatUser.getUnreaded() > 0) {
        		placeholder.setVisibility(View.GONE);
        		unReaded.setVisibility(View.VISIBLE);
        	} else {
        		placeholder.setVisibility(View.VISIBLE);
        		unReaded.setVisibility(View.GONE);
        	}
        	if (chatUser.isPrivate() && !chatUser.isSection()) {
        		closebtn.setVisibility(View.VISIBLE);
        		// The listener captures this row's chatUser, so the dialog receives the jid of the
        		// tapped user.
        		closebtn.setOnClickListener(new View.OnClickListener() {

        			@Override
					public void onClick(View v) {
        				((Globals)context.getApplicationContext()).createClosePrivateDialog(getCurrentScope(), chatUser.getJid());
					}
				});
        	}
        	// Only a positive id shows the profile button; a missing entry or 0 leaves it as the
        	// layout sets it.
        	if (((Globals) context.getApplicationContext()).usersHirdId.get(chatUser.getUsername()) != null) {
        		final int hirdid = ((Globals) context.getApplicationContext()).usersHirdId.get(chatUser.getUsername()).intValue();
        		if (hirdid > 0) {
        			advbtn.setVisibility(View.VISIBLE);
        			advbtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A local database hit is stored in Globals and opens ProfileActivity.
						// Otherwise the web page for the id opens, with the session id appended
						// when Globals.sessId is set.
						DataHandler dhandler = new DataHandler(context);
						DataStructures.advertiserData advdata = dhandler.DBToAdvertiser(hirdid);
						
						Intent intent;
						// Open the local profile if the advertiser is cached, otherwise the web page
						if (advdata != null) {
							((Globals)context.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
							intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("logined", true);
						} else {
							String url = "https://mobil.reviews.example/lap/mobilapplogin/?r=%2Flap%2Fszexpartner%2Findex.php%3Flid%3D"+hirdid+"%26fromapp=1&fromapp=1";
						if (((Globals) context.getApplicationContext()).sessId != null) {
							url += "&SESSIONID="+((Globals) context.getApplicationContext()).sessId;
						}
						intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
						}
						// Needed because context may not be an Activity, and starting an activity
						// from such a context requires a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
        			});
        		}
        	}         
        }
        return v;
    }
    
    public void add(ChatUser user) {
    	chatUsers.add(user);
    }
    
	public void addAll(ArrayList<ChatUser> users) {
		chatUsers.addAll(users);
    }
    public void clear() {
    	chatUsers.clear();
    }
    
    
}
