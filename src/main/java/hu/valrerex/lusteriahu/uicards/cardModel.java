/*
 * Holds one card to display. type chooses the cardAdapter builder that renders it, and extras
 * carries the card's "fulldata" JSON.
 */
package hu.valrerex.lusteriahu.uicards;

import android.os.Bundle;

public class cardModel {

	public String title;
	public String description;
	public int id;
	public String type;
	public Bundle extras;
	
	public cardModel() {
		
	}
	
	public cardModel(int id, String type, String title, Bundle extras) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.extras = extras;
	}
}
