package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Holds the tracks of a radio stream
 *
 */
public class RadioObject {

	/**
	 * Null when the response has no "tracks" key, so callers of getTracks must allow for null.
	 */
	@SerializedName("tracks")
	private ArrayList<Song> tracks;
	
	public RadioObject(){
		super();
	}
	
	
	public ArrayList<Song> getTracks(){
		return this.tracks;
	}
	

}
