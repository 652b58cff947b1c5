/*
 * Backs a ListView of chat messages kept in a list capped at maxMessages, dropping the oldest
 * entries when an add would exceed the cap. A list passed to the constructor is used directly, so
 * the caller and the adapter share it. Neither add method notifies observers; ChatActivity calls
 * Globals.refreshAdapter after adding. Rows are recycled through a ViewHolder kept in the view
 * tag, and getView aligns each bubble by direction, colours the sender from the application's
 * usersColors map, runs the text through SmileyParser and prints the time as HH:mm.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter{

    private Context context;
    private static final String DATE_FORMAT = "HH:mm";
    /**
     * The default of 50 is always replaced by the constructor's maxSize.
     */
    private int maxMessages=50;

    private final List<ChatMessage> chatMessages;

    /**
     * A null list becomes a new empty ArrayList, so the final chatMessages field is never null and
     * the null checks in getCount and getItem always take the non-null branch.
     */
    public ChatAdapter(Context context,List<ChatMessage> chatMessages, int maxSize) {
        this.context = context;
        if (chatMessages!=null) {
	    	this.chatMessages = chatMessages;
	    } else {
	    	this.chatMessages = new ArrayList<ChatMessage>();
	    }
        maxMessages=maxSize;
    }

    @Override
    public int getCount() {
    	
        return (chatMessages!= null)?chatMessages.size():0;
    }

    @Override
    public ChatMessage getItem(int position) {
        return (chatMessages != null)?chatMessages.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public void setContext(Context context) {
    	this.context = context;
    }
    
    /**
     * When the list is full the oldest entry at index 0 is removed first; with maxMessages 50 and
     * 50 entries, one is removed and the new one added, leaving 50.
     */
    public void add(ChatMessage message) {
    	if (this.getCount()>=maxMessages) {
    		chatMessages.remove(0);
    	}
        try {
        	chatMessages.add(message);
        } catch (Exception e) {
        	Log.i("MESSAGE", message.toString());
        	Log.i("MESSAGES", chatMessages.toString());
        	e.printStackTrace();
        } 
	}
    
    public void add(List<ChatMessage> messages) {

        int messagesSize=messages.size();
        // drop the oldest messages so that at most maxMessages remain after adding
        if (this.getCount()+messagesSize>maxMessages) {
        	// For example 45 stored messages plus a batch of 10 with a cap of 50 gives diff 5, so
        	// the five oldest are removed; the loop stops once the list is empty, so a batch
        	// larger than the cap is added whole.
        	int diff=this.getCount()+messagesSize-maxMessages;
        	while(diff>0 && !chatMessages.isEmpty()) {
        		chatMessages.remove(0);
        		diff--;
        	}
        }
        chatMessages.addAll(messages);
	}

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatMessage chatMessage = getItem(position);
        String sender=chatMessage.getSender();
        
        // Colours are keyed by sender name; a sender with no entry, or with a name not matched
        // below, is shown in black.
        String color=((Globals) context.getApplicationContext()).usersColors.get(sender);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        if (convertView == null) {
            convertView = vi.inflate(R.layout.list_messages, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Alignment is reapplied on every call because a recycled row still carries the previous
        // message's direction.
        setAlignment(holder, chatMessage.isIncoming());
        
        if (color!=null) {
	        if (color.equals("RED")) {
	    		holder.txtInfo.setTextColor(Color.RED);
	    	} else if (color.equals("GREEN")) {
	    		holder.txtInfo.setTextColor(0xFF2E8B57);
	    	} else if (color.equals("VIOLET")) {
	    		holder.txtInfo.setTextColor(0xFF800080);
	    	} else if (color.equals("BLUE")) {
	    		holder.txtInfo.setTextColor(Color.BLUE);
	    	} else if (color.equals("PURPLE")) {
	    		holder.txtInfo.setTextColor(0xFF842DCE);
	    	} else if (color.equals("ORANGE")) {
	    		holder.txtInfo.setTextColor(0xFFFFA500);
	    	} else {
	    		holder.txtInfo.setTextColor(Color.BLACK);
	    	}
        } else {
        	holder.txtInfo.setTextColor(Color.BLACK);
        }
        
        SmileyParser.init(context);
        CharSequence smileytext = SmileyParser.getInstance().addSmileySpans(chatMessage.getText());
        holder.txtMessage.setText(smileytext);
        // LinkMovementMethod lets links inside the spanned text respond to taps.
        holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // HH:mm is the 24-hour clock, so a message at 14:05 shows as "@ 14:05".
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String ts = sdf.format(chatMessage.getTime());
        holder.txtInfo.setText(chatMessage.getSender());
        holder.txtDate.setText("@ "+ts);
        return convertView;
    }

    /**
     * Incoming messages sit on the right with white text, outgoing ones on the left with black
     * text. Each branch clears the opposite parent-align rule and margins with 0, since a recycled
     * row may still carry them.
     */
    private void setAlignment(ViewHolder holder, boolean isIncoming) {
    	if (isIncoming) {
			
            holder.contentWithBG.setBackgroundResource(R.drawable.incoming_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.rightMargin=20;
            layoutParams.leftMargin=0;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);
            layoutParams = (LinearLayout.LayoutParams)holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            holder.txtMessage.setLayoutParams(layoutParams);   
            holder.txtMessage.setTextColor(Color.WHITE);
    
            layoutParams = (LinearLayout.LayoutParams)holder.txtInfoWrapper.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.rightMargin =5;
            layoutParams.leftMargin =0;
            holder.txtInfoWrapper.setLayoutParams(layoutParams);
            
        }
        else{
            holder.contentWithBG.setBackgroundResource(R.drawable.outgoing_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.leftMargin=20;
            layoutParams.rightMargin=0;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);
            layoutParams = (LinearLayout.LayoutParams)holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            holder.txtMessage.setLayoutParams(layoutParams);  
            holder.txtMessage.setTextColor(Color.BLACK);
            
            layoutParams = (LinearLayout.LayoutParams)holder.txtInfoWrapper.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.leftMargin =5;
            layoutParams.rightMargin =0;
            holder.txtInfoWrapper.setLayoutParams(layoutParams);
            
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so recycled rows skip findViewById.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.text1);
        holder.content=(LinearLayout) v.findViewById(R.id.content);
        holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
        holder.txtInfo = (TextView) v.findViewById(R.id.textInfo);
        holder.txtInfoWrapper=(LinearLayout)v.findViewById(R.id.infoWrapper);
        holder.txtDate = (TextView) v.findViewById(R.id.textDate);
        holder.timestamp = (TextView) v.findViewById(R.id.timestamp);
        return holder;
    }

    /**
     * Formats with the same HH:mm pattern through Android's DateFormat.
     */
    private String getTimeText(Date date) {
    	return DateFormat.format(DATE_FORMAT, date).toString();
    }

    /**
     * Holds the child views of one message row; stored as the row's tag.
     */
    private static class ViewHolder {
        public TextView txtMessage;
        public LinearLayout content;
        public LinearLayout contentWithBG;
        public TextView txtInfo;
        public TextView txtDate;
        public LinearLayout txtInfoWrapper;
        public TextView timestamp;
    }
}
