/*
 * Radio station record filled by Gson with image, description, name, artist list and id; the
 * enabled flag, id and name can also be set afterwards through setters.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Radio {

	boolean enabled;

	@SerializedName("image")
	private Image image;
	@SerializedName("description")
	private String description;
	@SerializedName("name")
	String name;
	@SerializedName("artists")
	private ArrayList<ArtistNameRadio> artists;
	@SerializedName("id")
	int id;
	
	public Radio(){
		super();
	}
	
	public void setCaption(String caption) {
		
	}
	
	/**
	 * Joins the artist names with ", " and ends the last one with "..." instead, so artists A and
	 * B give "A, B...". A null or empty list gives an empty string.
	 */
	public String getArtistNames(){
		StringBuilder sb = new StringBuilder();
		
		if (artists != null && artists.size() > 0){
			for(ArtistNameRadio ca : artists){
				int idx = artists.indexOf(ca);
				int lindex = artists.size()-1;
				sb.append(ca.getName());
				sb.append(idx != lindex ? ", " : "...");
				
			}
		}
		return sb.toString();
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public void setName(String name){
        this.name = name;
    }

    public int getId(){
        return this.id;
    }

    public Image getImage(){
        return this.image;
    }

    public String getName() {
        return name;
    }
    
    public boolean isEnabled(){
		return enabled;
	}
	
}
