/*
 * Builds the card views for the testimonial list. getView picks a builder from each cardModel's
 * type string: "profile", "contact", "testim", "tags" or "loaderror". Each builder inflates a
 * fresh layout and decodes the card's "fulldata" JSON with Gson. It then fills the views and
 * slides the card in through animate, which remembers the furthest position already animated. Rows
 * live in the adapter's own data list. add appends to that list and notifies the ListView, and
 * getCount reports its size.
 */
package hu.valrerex.lusteriahu.uicards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import hu.valrerex.lusteriahu.DataHandler;
import hu.valrerex.lusteriahu.DataStructures;
import hu.valrerex.lusteriahu.Globals;
import hu.valrerex.lusteriahu.ProfileActivity;
import hu.valrerex.lusteriahu.SmileyParser;
import hu.valrerex.lusteriahu.endlesspull.ImageLoader;
import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;

public class cardAdapter extends ArrayAdapter<cardModel> {
		/**
		 * Set to the row position whenever a profile card image is tapped.
		 */
		private int mSelectedRow = 0;
        /**
         * getView and getCount read only this copy, never the list given to the superclass
         * constructor, so callers change rows through this field or through add.
         */
        public ArrayList<cardModel> data = new ArrayList<cardModel>();
        /**
         * add resets this flag and loadMoreData sets it; moreDataToLoad is cleared when add
         * receives an empty list.
         */
        private boolean isLoading;
        private boolean moreDataToLoad;
        /**
         * Highest position that has been animated so far; -1 means none yet, so position 0
         * animates first.
         */
        private int lastPosition = -1;
        int layoutResourceId;
        Context context;
        public ImageLoader imageLoader; 
        
        /**
         * The incoming list is copied into data, so later changes to the caller's list do not show
         * up here.
         */
        public cardAdapter(Context context, int layoutres, ArrayList<cardModel> data) {
                super(context, layoutres, data);
                layoutResourceId = layoutres;
                this.context = context;
                if (!data.isEmpty()) this.data.addAll(data);
                imageLoader = new ImageLoader(context);
        }
        
        /**
         * A recycled convertView is never reused, because every builder inflates a new layout. If
         * the type matches none of the five strings, the convertView passed in is returned
         * unchanged.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {	
            cardModel model = data.get(position);
            if(model.type.equals("profile")) v = ProfileCard(position, v, parent, model);
            if(model.type.equals("contact")) v = ContactCard(position, v, parent, model);
            if(model.type.equals("testim")) v = TestimCard(position, v, parent, model);
            if(model.type.equals("tags")) v = TagsCard(position, v, parent, model);
            if(model.type.equals("loaderror")) v = LoadErrorCard(position, v, parent, model);
            return v;
        }
        
       /**
        * Slides a card up from y times its own height to its resting place over 600 ms. Only
        * positions beyond lastPosition animate, so cards animate once while scrolling down and not
        * again when scrolling back up. For example, rows 0 to 4 animate on first display, and
        * returning to row 2 does not.
        */
       public View animate(int position, View v, Float y) {
		
		
			if(position > lastPosition) {
				TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, y,Animation.RELATIVE_TO_SELF, 0.0f);

				animation.setDuration(600);
				v.startAnimation(animation);
				lastPosition = position;
			}
			return v;
		}
       
       	/**
       	 * Header card with title, author, date, verified badge, ranking and category. The picture
       	 * comes from the advertiser data held in Globals, not from this card's JSON.
       	 */
       	public View ProfileCard(final int pos, View v, ViewGroup parent, cardModel model) {
    		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
    		// The JSON is decoded again every time the row is drawn, because the holder set as the
    		// tag is never read back.
    		final DataStructures.TestimFullData modelData = new Gson().fromJson(model.extras.getString("fulldata"), DataStructures.TestimFullData.class);
    		ProfileCardHolder profileCard = new ProfileCardHolder();
    		v = inflater.inflate(R.layout.card_profile, parent, false);
		
    		profileCard.testimTitle = (TextView) v.findViewById(R.id.testimTitle);
			profileCard.testimAuthor = (TextView) v.findViewById(R.id.testimAuthor);
			profileCard.testimDate = (TextView) v.findViewById(R.id.testimDate);
			profileCard.testimRate = (TextView)v.findViewById(R.id.testimRate);
			profileCard.testimCat = (TextView) v.findViewById(R.id.testimCat);
    	
			profileCard.testimTitle.setText(modelData.title);
			profileCard.testimAuthor.setText("Írta: " + modelData.reviewer);
			profileCard.testimDate.setText(modelData.datumf);
			
			// Only the exact string "1" shows the verified badge; any other value, "0" included,
			// shows the non-verified one.
			if(!modelData.ellenorzott.equals("1")) {
				ImageView verifiedbar = (ImageView) v.findViewById(R.id.testimVerified);
				verifiedbar.setImageResource(R.drawable.nonverified);
			} else {
				ImageView verifiedbar = (ImageView) v.findViewById(R.id.testimVerified);
				verifiedbar.setImageResource(R.drawable.verified);
			}
			
			profileCard.testimRate.setText(modelData.sorrendname);
			// An empty colour string keeps the layout's default text colour. Otherwise
			// Color.parseColor must accept the value, for example "#FF0000", or it throws.
			if(!modelData.sorrendcolor.equals("")) profileCard.testimRate.setTextColor(Color.parseColor(modelData.sorrendcolor));
			
			// Only type 0 and type 1 set a category label; any other value leaves the layout's
			// default text.
			if(modelData.type==0) profileCard.testimCat.setText("szerető");
			if(modelData.type==1) profileCard.testimCat.setText("masszázs");
    	
			profileCard.image = (ImageView) v.findViewById(R.id.testimImage);
			
			profileCard.image.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					mSelectedRow = pos;
				}
				});
			
			DataStructures.advertiserData advdata = ((Globals) context.getApplicationContext()).getAdvData();
			 // A failure inside the image loader is printed and the card is still returned without
			 // its picture.
			 try{
		             imageLoader.DisplayImage(advdata.imgUrl, profileCard.image);
		        }catch (Exception e) {
		        	e.printStackTrace();
		        }
		    v.setTag(profileCard);
		    
		    // The profile card starts from 0.75 of its height, less than the 1.0 used by the other
		    // cards.
		    v = animate(pos, v, 0.75f);
		    return v;
    	}
       	
       	/**
       	 * Contact card with address, phone and an optional button that opens the advertiser behind
       	 * the testimonial.
       	 */
       	public View ContactCard(int pos, View v, ViewGroup parent, cardModel model) {
       		final Globals globals = ((Globals) context.getApplicationContext());
    		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
    		final DataStructures.TestimFullData modelData = new Gson().fromJson(model.extras.getString("fulldata"), DataStructures.TestimFullData.class);
    		ContactCardHolder holder = new ContactCardHolder();
    		v = inflater.inflate(R.layout.card_contact, parent, false);
    		
    		holder.testimAddr = (TextView) v.findViewById(R.id.testimAddr);
			holder.testimTel = (TextView) v.findViewById(R.id.testimTel);
			holder.hbutton = (Button) v.findViewById(R.id.testimHirdButton);
			
			holder.testimAddr.setText(modelData.level_1_name +", "+modelData.level_2_name);
			holder.testimTel.setText(modelData.htelefon);
			holder.hbutton.setText(modelData.title +" hirdetése");
			
			// The button shows only when hird_id parses to a positive int. For example, "42" shows
			// it, while "0", "abc", "" or null hide it.
			if(modelData.hird_id != null && !modelData.hird_id.equals("")&& !modelData.hird_id.isEmpty()) {
				try {
					final int hirdid = Integer.parseInt(modelData.hird_id);
					if( hirdid > 0) {
						Button advbtn = (Button)v.findViewById(R.id.testimHirdButton);
						advbtn.setVisibility(View.VISIBLE);
						// hirdid is final so the listener can capture it. The advertiser is looked
						// up in the local database when the button is tapped, not when the card is
						// drawn.
						advbtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								DataHandler dhandler = new DataHandler(context);
								DataStructures.advertiserData advdata = dhandler.DBToAdvertiser(hirdid);
								Intent intent;
								// If the advertiser is not stored locally, the portal page for
								// this id opens in a browser, with the session id appended when
								// one exists.
								if(advdata == null) {
									String url = "https://mobil.portal.example/lap/mobilapplogin/?r=%2Flap%2Fszexpartner%2Findex.php%3Flid%3D"+ hirdid +"%26fromapp=1&fromapp=1";
								    if(globals.sessId != null) {
								    	url += "&SESSIONID=" + globals.sessId;
								    }

									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								} else {
									((Globals) context.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
    								// A stored advertiser is put into Globals first, because
    								// ProfileActivity reads it from there.
    								intent = new Intent(context, ProfileActivity.class);
    								intent.putExtra("logined", true);
								}
								
								// NEW_TASK is needed because startActivity is called on the
								// adapter's context rather than directly on an activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						});
					} else {
						// Both the non-positive case and a NumberFormatException hide the button,
						// so a malformed id never leaves it visible.
						v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
					}
				} catch(NumberFormatException e) {
					e.printStackTrace();
					v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
				}
			} else {
				v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
			}
			
			// Tapping the phone number hands it to the app-wide call dialog in Globals.
			holder.testimTel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					((Globals) context.getApplicationContext()).createCallDialog(context, modelData.htelefon);
				}
				
			});
		    v.setTag(holder);
		    
		    v = animate(pos, v, 1.0f);
		    return v;
    	}
       	
       	/**
       	 * Testimonial body card with nine text sections. Each section and its heading are shown or
       	 * hidden together.
       	 */
       	public View TestimCard(int pos, View v, ViewGroup parent, cardModel model) {
    		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
    		final DataStructures.TestimFullData modelData = new Gson().fromJson(model.extras.getString("fulldata"), DataStructures.TestimFullData.class);
    		TestimCardHolder testimCard = new TestimCardHolder();
    		View view = inflater.inflate(R.layout.card_testim, parent, false);
    		
    		// The smiley parser is set up on every draw of this card, before any of its text is
    		// set.
    		SmileyParser.init(context);
    		
    		testimCard.reagalas = (TextView) view.findViewById(R.id.reagalas);
    		testimCard.h1reagalas = (TextView) view.findViewById(R.id.h1reagalas);
			// A section counts as filled only when its text is longer than 5 characters. For
			// example, "abcde" is hidden and "abcdef" is shown. Every section uses this same rule,
			// and each field must be non-null or length() throws.
			if(modelData.reagalas.length() > 5) {
				testimCard.reagalas.setText(modelData.reagalas);
				// Only this heading gets its text from the data, with the title prefixed; the
				// other headings keep their layout text.
				testimCard.h1reagalas.setText(modelData.title +" reagálása");
				testimCard.reagalas.setVisibility(View.VISIBLE);
				testimCard.h1reagalas.setVisibility(View.VISIBLE);
			} else {
				testimCard.reagalas.setVisibility(View.GONE);
				testimCard.h1reagalas.setVisibility(View.GONE);
			}
				
    		//EGYEZTETES
			testimCard.egyeztetes = (TextView) view.findViewById(R.id.egyeztetes);
			testimCard.h1egyeztetes = (TextView) view.findViewById(R.id.h1egyeztetes);
    		if(modelData.egyeztetes.length() > 5) {
				testimCard.egyeztetes.setText(modelData.egyeztetes);
				testimCard.egyeztetes.setVisibility(View.VISIBLE);
				testimCard.h1egyeztetes.setVisibility(View.VISIBLE);
			} else {
				testimCard.egyeztetes.setVisibility(View.GONE);
				testimCard.h1egyeztetes.setVisibility(View.GONE);
			}
    		
    		//MEGKOZELITES
			testimCard.megkozelites = (TextView) view.findViewById(R.id.megkozelites);
	    	testimCard.h1megkozelites = (TextView) view.findViewById(R.id.h1megkozelites);
    		if(modelData.megkozelites.length() > 5) {
    			testimCard.megkozelites.setVisibility(View.VISIBLE);	
    			testimCard.h1megkozelites.setVisibility(View.VISIBLE);
				testimCard.megkozelites.setText(modelData.megkozelites);
			} else {
				testimCard.megkozelites.setVisibility(View.GONE);
				testimCard.h1megkozelites.setVisibility(View.GONE);
			}
    		
    		//HELYSZIN
			testimCard.helyszin = (TextView) view.findViewById(R.id.helyszin);
	    	testimCard.h1helyszin = (TextView) view.findViewById(R.id.h1helyszin);
    		if(modelData.helyszin.length() > 5) {
    			testimCard.helyszin.setVisibility(View.VISIBLE);	
    			testimCard.h1helyszin.setVisibility(View.VISIBLE);
				testimCard.helyszin.setText(modelData.helyszin);
			} else {
				testimCard.helyszin.setVisibility(View.GONE);
				testimCard.h1helyszin.setVisibility(View.GONE);
			}
    		
    		//LANYKULSEJE
			testimCard.lanykulseje = (TextView) view.findViewById(R.id.lanykulseje);
	    	testimCard.h1lanykulseje = (TextView) view.findViewById(R.id.h1lanykulseje);
    		if(modelData.lany.length() > 5) {
    			testimCard.lanykulseje.setVisibility(View.VISIBLE);
    			testimCard.h1lanykulseje.setVisibility(View.VISIBLE);
				testimCard.lanykulseje.setText(modelData.lany);
			} else {
				testimCard.lanykulseje.setVisibility(View.GONE);
				testimCard.h1lanykulseje.setVisibility(View.GONE);
			}
    		
    		testimCard.action = (TextView) view.findViewById(R.id.action);
	    	testimCard.h1action = (TextView) view.findViewById(R.id.h1action);
    		if(modelData.action.length() > 5) {
    			testimCard.action.setVisibility(View.VISIBLE);
    			testimCard.h1action.setVisibility(View.VISIBLE);
				testimCard.action.setText(modelData.action);
			} else {
    			testimCard.action.setVisibility(View.GONE);
    			testimCard.h1action.setVisibility(View.GONE);
			}
    		
    		testimCard.masszazs = (TextView) view.findViewById(R.id.masszazs);
	    	testimCard.h1masszazs = (TextView) view.findViewById(R.id.h1masszazs);
    		if(modelData.masszazs.length() > 5) {
				testimCard.masszazs.setVisibility(View.VISIBLE);
    			testimCard.h1masszazs.setVisibility(View.VISIBLE);
				testimCard.masszazs.setText(modelData.masszazs);
			} else {
    			testimCard.masszazs.setVisibility(View.GONE);
    			testimCard.h1masszazs.setVisibility(View.GONE);
			}
    		
    		testimCard.elszamolas = (TextView) view.findViewById(R.id.elszamolas);
	    	testimCard.h1elszamolas = (TextView) view.findViewById(R.id.h1elszamolas);
    		if(modelData.elszamolas.length() > 5) {
				testimCard.elszamolas.setVisibility(View.VISIBLE);
    			testimCard.h1elszamolas.setVisibility(View.VISIBLE);
				testimCard.elszamolas.setText(modelData.elszamolas);
			} else {
    			testimCard.elszamolas.setVisibility(View.GONE);
    			testimCard.h1elszamolas.setVisibility(View.GONE);
			}
    		
    		testimCard.osszkep = (TextView) view.findViewById(R.id.osszkep);
	    	testimCard.h1osszkep = (TextView) view.findViewById(R.id.h1osszkep);
    		if(modelData.osszkep.length() > 5) {
				testimCard.osszkep.setVisibility(View.VISIBLE);
    			testimCard.h1osszkep.setVisibility(View.VISIBLE);
				testimCard.osszkep.setText(modelData.osszkep);
			} else {
				testimCard.osszkep.setVisibility(View.GONE);
    			testimCard.h1osszkep.setVisibility(View.GONE);
			}
    		
    		testimCard.megjegyzes = (TextView) view.findViewById(R.id.megjegyzes);
	    	testimCard.h1megjegyzes = (TextView) view.findViewById(R.id.h1megjegyzes);
    		if(modelData.megjegyzes.length() > 5) {
				testimCard.megjegyzes.setVisibility(View.VISIBLE);
    			testimCard.h1megjegyzes.setVisibility(View.VISIBLE);
				testimCard.megjegyzes.setText(modelData.megjegyzes);
			} else {
				testimCard.megjegyzes.setVisibility(View.GONE);
    			testimCard.h1megjegyzes.setVisibility(View.GONE);
			}
    		
    		
		    view.setTag(testimCard);
		    view = animate(pos, view, 1.0f);
		    return view;
    	}
       	
       	/**
       	 * Tag card with a fixed "Címkék" title and positive and negative tag lines.
       	 */
       	public View TagsCard(int pos, View v, ViewGroup parent, cardModel model) {
    		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
    		final DataStructures.TestimFullData modelData = new Gson().fromJson(model.extras.getString("fulldata"), DataStructures.TestimFullData.class);
    		TagsCardHolder tagsCard = new TagsCardHolder();
    		View view = inflater.inflate(R.layout.card_tags, parent, false);
		
    		tagsCard.txtTitle = (TextView) view.findViewById(R.id.title);
    		tagsCard.positive = (TextView) view.findViewById(R.id.positive);
    		tagsCard.negative = (TextView) view.findViewById(R.id.negative);
    		
    		tagsCard.txtTitle.setText("Címkék");
    		
    		// Tag lines use a lower threshold than the body sections: more than 2 characters. "ab"
    		// is hidden and "abc" is shown.
    		if(modelData.cimke_pozitiv.length() > 2) {
    			tagsCard.positive.setText(modelData.cimke_pozitiv);
    			tagsCard.positive.setVisibility(View.VISIBLE);
    		} else {
    			tagsCard.positive.setVisibility(View.GONE);
    		}
    		if(modelData.cimke_negativ.length() > 2) {
    			tagsCard.negative.setText(modelData.cimke_negativ);
    			tagsCard.negative.setVisibility(View.VISIBLE);
    		} else {
    			tagsCard.negative.setVisibility(View.GONE);
    		}
    		// When both tag lines are hidden, the whole container is hidden too, so no empty box
    		// is left under the title.
    		if(tagsCard.negative.getVisibility() == View.GONE && tagsCard.positive.getVisibility() == View.GONE) {
    			view.findViewById(R.id.tags_container).setVisibility(View.GONE);
    		} else {
    			view.findViewById(R.id.tags_container).setVisibility(View.VISIBLE);
    		}
    		
		    view.setTag(tagsCard);
		    view = animate(pos, view, 1.0f);
		    return view;
    	}
       	
       	/**
       	 * Static error card. It reads nothing from the model, so a "loaderror" card needs no
       	 * "fulldata" extra.
       	 */
       	public View LoadErrorCard(int pos, View v, ViewGroup parent, cardModel model) {
    		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
    		View view = inflater.inflate(R.layout.card_loaderror, parent, false);
    		
    		view = animate(pos, view,1.0f);
		    return view;
    	}
		
        /**
         * Counts the adapter's own data list, so it matches the indexes used in getView.
         */
        @Override
        public int getCount() {
            return data.size();
        }
        
        public void reFresh() {
        	
        }
        
        /**
         * Caches child views by id in a SparseArray stored as the view's tag. The first lookup of
         * an id calls findViewById, and later lookups return the cached view. The tag must be null
         * or a SparseArray set here, because any other tag fails the cast.
         */
        public static class ViewHolder {
            @SuppressWarnings("unchecked")
			public static <T extends View> T get(View view, int id) {
                SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
                if (viewHolder == null) {
                    viewHolder = new SparseArray<View>();
                    view.setTag(viewHolder);
                }
                View childView = viewHolder.get(id);
                if (childView == null) {
                    childView = view.findViewById(id);
                    viewHolder.put(id, childView);
                }
                return (T) childView;
            }
        }
        
        static class ProfileCardHolder {
        	TextView testimTitle;
			TextView testimAuthor;
			TextView testimDate;
			ImageView image;
			TextView title;
			TextView testimRate;
			TextView testimCat;
        }
        
        static class TestimCardHolder {
        	public TextView reagalas;
        	public TextView h1reagalas;
        	TextView egyeztetes;
        	TextView h1egyeztetes;
			TextView megkozelites;
			TextView h1megkozelites;
			TextView helyszin;
			TextView h1helyszin;
			TextView action;
			TextView h1action;
			TextView masszazs;
			public TextView h1masszazs;
			TextView lanykulseje;
			TextView h1lanykulseje;
			TextView osszkep;
			TextView h1osszkep;
			TextView elszamolas;
			TextView h1elszamolas;
			TextView megjegyzes;
			TextView h1megjegyzes;
        }
        
        static class TagsCardHolder {
			TextView txtTitle;
			TextView positive;
			TextView negative;
        }
        
        static class ContactCardHolder {
        	TextView testimAddr;
			TextView testimTel;
			Button hbutton;
			ImageView icon;
        }
     
        /**
         * Appends one batch of rows. An empty batch only marks that no more data is expected and
         * does not refresh the list. A non-empty batch is added after the existing rows and
         * triggers a redraw.
         */
        public void add(ArrayList<cardModel> newData) {
        		isLoading = false;
                if (newData.isEmpty()) {
                        moreDataToLoad = false;
                } else {
                	data.addAll(newData);
                    notifyDataSetChanged();
                }

        }
        
        @SuppressLint("SimpleDateFormat")
		private void loadMoreData() {
        	isLoading = true;
            testimCardManager.getInstance(context).getData(new Bundle());
        }
}
