/*
 * Feeds a list view with advertiser rows. The full data sits in items, but every position refers
 * to itemsfilt, which notifyDataSetChanged rebuilds from items. When showProgress is set, one
 * extra position past the data renders a spinner row. Each data row fills in name, sex icon, a
 * body-details line, county and city names looked up in countrys, distance, photo and favourite
 * button. Favourite and row clicks go to the registered listeners, and the info button opens
 * ProfileActivity. setCountrys must be called before any row whose country is above -1 is shown.
 */
package hu.valrerex.lusteriahu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.model.LatLngBounds;

import hu.valrerex.lusteriahu.DataStructures.AddrCountry;
import hu.valrerex.lusteriahu.DataStructures.advertiserData;
import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;

public class advListAdapter extends BaseAdapter {
	public ArrayList<advertiserData> items = new ArrayList<advertiserData>();
	/**
	 * The rows actually displayed. addElement and clearElements change it directly, but the next
	 * notifyDataSetChanged discards those changes.
	 */
	public ArrayList<advertiserData> itemsfilt = new ArrayList<advertiserData>();
	ArrayList<AddrCountry> countrys;
	
	private Activity mActivity;
	/**
	 * While true, getCount reports one position more than itemsfilt holds, and that position
	 * renders as a progress row.
	 */
	boolean showProgress=true;
	/**
	 * Shows the favourite button instead of its placeholder, and is passed to the profile screen
	 * as the "logined" extra.
	 */
	boolean showFavs=false;
	
	OnCustomEventListener mListener;
	OnCustomClickListener mClickListener;
	/**
	 * When null, no filtering happens and every item in items is shown.
	 */
	LatLngBounds visibleRegion;
	Bitmap placeholder;
	/**
	 * 5dp rounded to pixels, used as padding for the short-info block.
	 */
	int psizee;
	
	public advListAdapter(Activity activity) {
		mActivity = activity;
		
		float dens =  mActivity.getResources().getDisplayMetrics().density;
		psizee = Math.round(5*dens);
		
		// Decoded once and reused as the preset bitmap for every AQuery download.
		placeholder= BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.placeholder);
	}
	
	public void setCountrys(ArrayList<AddrCountry> countrys) {
		// ArrayList.clone is shallow: later changes to the caller's list do not reach this one,
		// but the country objects are shared.
		this.countrys=(ArrayList<AddrCountry>)countrys.clone();
	}

	@Override
	public int getCount() {
		// The extra count is the spinner slot. getItem is valid only for positions below
		// itemsfilt.size().
		if(showProgress) {
			return itemsfilt.size()+1;
		} else {
			return itemsfilt.size();
		}
	}
	
	public void addElement(advertiserData item) {
		itemsfilt.add(item);
	}
	
	public void clearElements() {
		itemsfilt.clear();
	}
	
	@Override
	public advertiserData getItem(int position) {
		return itemsfilt.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across a rebuild.
		return position;
	}

	public interface OnCustomEventListener {
		public void onEvent(View v, int pos);
	}

	public interface OnCustomClickListener {
		public void onEvent(View v, int pos);
	}

	public void setCustomEventListener(OnCustomEventListener eventListener) {
		mListener = eventListener;
	}
	
	public void setCustomClickListener(OnCustomClickListener eventListener) {
		mClickListener = eventListener;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// itemsfilt is rebuilt: with a visible region, to hold only items inside it whose visible
		// flag is set, else to hold every item; this runs before super so the list reads the new
		// contents.
		itemsfilt.clear();
		if(visibleRegion!=null) {
			for(int i=0;i<items.size();i++) {
				advertiserData advdata=items.get(i);
				if(visibleRegion.contains(advdata.location)&&advdata.visible) {
					itemsfilt.add(advdata);
			    }
			}
		} else {
			itemsfilt.addAll(items);
		}
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled progress row holds no advertiser views, so a row is inflated instead.
		if (convertView == null || convertView.findViewById(R.id.advName) == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.advlist_lay, parent, false);
		}

		RelativeLayout view2 = (RelativeLayout) convertView;

		// Any position at or past itemsfilt.size() is the trailing progress slot and goes to the
		// else branch.
		if(position<itemsfilt.size()) {
			final advertiserData advdata=itemsfilt.get(position);

			TextView advphone=(TextView) view2.findViewById(R.id.advPhone);
			TextView advname=(TextView) view2.findViewById(R.id.advName);
			TextView advaddr=(TextView) view2.findViewById(R.id.advAddr);
			TextView advdistance=(TextView) view2.findViewById(R.id.advDistance);
			TextView advage=(TextView) view2.findViewById(R.id.advAge);
			
			advname.setText(advdata.name);
			if(advdata.sex==DataStructures.SFEMALE) {
				advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.female, 0);
			} else if(advdata.sex==DataStructures.SMALE) {
				advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);
			} else if(advdata.sex==DataStructures.SCOUPLE) {
				advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.twofemale, 0);
			} else if(advdata.sex==DataStructures.STRANS) {
				advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.transgender, 0);
			}
			// Zero means unknown for age, height and weight. With age 25, height 170 and weight
			// 60, the line reads "25 lang58, 170 lang59, 60 lang60". With only age 25, the
			// trailing ", " is cut at the first comma, leaving "25 lang58".
			String infotext="";
			if(advdata.age!=0) {
				infotext=advdata.age+" "+mActivity.getResources().getString(R.string.lang58)+", ";
			}
			if(advdata.weight!=0) {
				if(advdata.height!=0) {
					infotext=infotext+advdata.height+" "+mActivity.getResources().getString(R.string.lang59)+", "+advdata.weight+" "+
					mActivity.getResources().getString(R.string.lang60);
				} else {
					infotext=infotext+advdata.weight+" "+mActivity.getResources().getString(R.string.lang60);
				}
			} else {
				if(advdata.height!=0) {
					infotext=infotext+advdata.height+" "+mActivity.getResources().getString(R.string.lang59);
				} else {
					if(infotext.length()>2) infotext=infotext.substring(0,infotext.indexOf(","));
				}
			}
			
			// When none of the three values is known, the string lang82 is shown instead.
			if(infotext.length()==0) {
				infotext=mActivity.getResources().getString(R.string.lang82);
			}
			
			advage.setText(infotext);
			advphone.setText(advdata.phone);

			String countyName="";
			String cityName="";
			// The name lookup runs country, then county within it, then city within that county,
			// and -1 means unset. Each level stops at the first id match. If an id is not found,
			// its name stays empty, which generateAddrText later turns into "-".
			if(advdata.country>-1) {
				for(int i=0;i<countrys.size();i++) {
					if(countrys.get(i).id==advdata.country) {
		        		if(advdata.county>-1) {
		        			for(int j=0;j<countrys.get(i).countys.size();j++) {
		        				if(countrys.get(i).countys.get(j).id==advdata.county) {
		        					countyName=countrys.get(i).countys.get(j).name;
		        					if(advdata.city>-1) {
			        					for(int k=0;k<countrys.get(i).countys.get(j).citys.size();k++) {
			        						if(countrys.get(i).countys.get(j).citys.get(k).id==advdata.city) {
			        							cityName=countrys.get(i).countys.get(j).citys.get(k).name;
			        							break;
			        						}
			        					}
		        					}
		        					break;
		        				}
		        			}
		        		}
		        		break;
					}
				}
			}
			
			// Only positive distances are written, else the text is cleared. Above 1000 the value is
			// divided by 1000 with lang62; above 100000 without decimals, e.g. 1500 gives "1.5" and
			// 250000 gives "250".
			// The decimal separator follows the default locale.
			if(advdata.distance>0) {
				String sdistance="";
				if(advdata.distance>1000) {
					if(advdata.distance>100000) sdistance=String.format("%.0f",advdata.distance/1000f)+" "+mActivity.getResources().getString(R.string.lang62);
					else sdistance=String.format("%.1f",advdata.distance/1000f)+" "+mActivity.getResources().getString(R.string.lang62);
				} else {
					// Distances up to 1000 are written as whole values with the unit lang63.
					sdistance=advdata.distance+" "+mActivity.getResources().getString(R.string.lang63);
				}
				advdistance.setText(sdistance);
			} else {
				advdistance.setText("");
			}
			String addrtext=generateAddrText(countyName, cityName);
			advaddr.setText(addrtext);
			
			ImageButton favbtn=(ImageButton) view2.findViewById(R.id.advAddFavBtn);
			RelativeLayout favplaceholder=(RelativeLayout) view2.findViewById(R.id.advFavPlaceholder);
			LinearLayout btnLay=(LinearLayout) view2.findViewById(R.id.btnLay);
			
			if(showFavs) {
				// The button row wraps its content when favourites are shown and fills the parent
				// when they are hidden. The placeholder takes the button's place in the second
				// case.
				btnLay.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
				
				favplaceholder.setVisibility(View.GONE);
				favbtn.setVisibility(View.VISIBLE);
				
				if(advdata.favorite) {
					favbtn.setImageResource(R.drawable.favourite_icon_active);
				} else {
					favbtn.setImageResource(R.drawable.favourite_icon);
				}
			} else {
				 btnLay.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT; 
				 favbtn.setVisibility(View.GONE);
				 favplaceholder.setVisibility(View.VISIBLE);
			}
			
			// The favourite listener receives the position in itemsfilt. The row listener, by
			// contrast, receives the advertiser id.
			favbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != mListener) {
						// Send the event to the host activity
						mListener.onEvent(v, position);
					}
				}
			});

			
			Button advinfobtn=(Button) view2.findViewById(R.id.advInfoBtn);
			// The chosen advertiser is stored in the application object before the profile screen
			// starts.
			advinfobtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Globals) mActivity.getApplication()).setAdvData(itemsfilt.get(position));
					
					Intent intent = new Intent(mActivity, ProfileActivity.class);
					intent.putExtra("logined", showFavs);
					// dataPos is the index in the full items list, found with indexOf, not the
					// displayed position. indexOf yields -1 when the object is absent.
					intent.putExtra("dataPos", items.indexOf(itemsfilt.get(position)));
					
                    mActivity.startActivityForResult(intent, 0);
				}
			});
			
			// A cached image is set immediately. During fast scrolling, shouldDelay makes the row
			// show the placeholder resource instead. Otherwise the image loads asynchronously with
			// memory and file caching, no target width, the placeholder as fallback and preset,
			// and a fade-in.
			AQuery aq = new AQuery(convertView);
			Bitmap cachedImg = aq.getCachedImage(advdata.imgUrl);
			
			if(cachedImg!=null) {
				aq.id(R.id.advPic).image(cachedImg);
			} else if(aq.shouldDelay(position, convertView, parent, advdata.imgUrl)) {
				aq.id(R.id.advPic).image(R.drawable.placeholder);
			} else {
				aq.id(R.id.advPic)
				.image(advdata.imgUrl,true,true,0,R.drawable.placeholder,placeholder,AQuery.FADE_IN);
			}

			view2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != mClickListener) {
						// Send the event to the host activity
						mClickListener.onEvent(v, advdata.id);
					}
				}
			});
			
			LinearLayout advshortlay=(LinearLayout) view2.findViewById(R.id.advShortLay);
			
			// Partner advertisers get the partner border on both the row and the short-info block.
			if(advdata.service==DataStructures.SPARTNER) {
				view2.setBackgroundResource(R.drawable.border_red_partner);
				advshortlay.setBackgroundResource(R.drawable.border_red_partner);
			} else {
				view2.setBackgroundResource(R.drawable.border_red);
				advshortlay.setBackgroundResource(R.drawable.border_red);
			}
			
			// Padding is applied after the backgrounds, because setting a background drawable can
			// replace a view's padding.
			advshortlay.setPadding(psizee,psizee, psizee,psizee);
		} else {
			// A new spinner row is built on every call and is never recycled.
			RelativeLayout view3 = new RelativeLayout(mActivity);
			ProgressBar progr = new ProgressBar(mActivity);
			
			// psize is 10dp in pixels, so the spinner is a 70dp square with 10dp of padding.
			int psize=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mActivity.getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams p= new RelativeLayout.LayoutParams(7*psize, 7*psize);
			p.addRule(RelativeLayout.CENTER_IN_PARENT,1);

			progr.setLayoutParams(p);
			progr.setPadding(psize, psize, psize, psize);
			
			view3.addView(progr);
			convertView = view3;
		}
		
		return convertView;
	}

	/**
	 * Returns "county, city", the county alone, or "-" when the county is empty. A city without a
	 * county is never shown.
	 */
	public String generateAddrText(String countyName, String cityName) {
		String addrtext;
		
		if(countyName.length()>0) {
			if(cityName.length()>0) {
				addrtext=countyName+", "+cityName;
			} else {
				addrtext=countyName;
			}
		} else {
			addrtext="-";
		}
		
		return addrtext;
	}
}
