/*
 * Models one detected entity whose speed, heading and level come from batches of three sensor
 * readings. addSample reduces each x, y, z reading to its largest absolute component. On the third
 * reading it computes the ghost's values, reports them through onGhostVisible and starts a new
 * batch. expire compares the time since the last completed batch with a timeout from
 * SensitivitySettings and broadcasts a lost blip if the ghost was marked pending. The Parcel form
 * carries only id, level, speed, heading and velocity, so a ghost rebuilt from a Parcel has no
 * radar, settings or sample list.
 */
package com.obrarix.gr.grlib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Ghost implements Parcelable{
		
	private int ghostId;
	private int level;
	
	private float speed;
	private float heading;
	
	private SensitivitySettings settings;
	
	private List<Float> samples;
	private long lastUpdate;
	
	private RadarManager radar;
	
	private boolean pending;
	
	private double velocityX;
	private double velocityY;
	
	public Ghost(Parcel in){	
		this.ghostId = 0;
		this.ghostId = in.readInt();
		this.level = in.readInt();
		this.speed = in.readFloat();
		this.heading = in.readFloat();
		this.velocityX = in.readDouble();
		this.velocityY = in.readDouble();
	}	
	
	public Ghost(RadarManager radar, int id){
		
		this.ghostId = 0;
		this.radar = radar;
		this.settings = SensitivitySettings.getInstance(null);
		this.ghostId = id;
		
		this.samples = new ArrayList<Float>();
		this.lastUpdate = System.currentTimeMillis();
		this.pending = false;
	}
	
	public final int getGhostId(){
		return this.ghostId;
	}
	
	public final void markPending(boolean state){
		this.pending = state;
	}
	
	public final int getLevel(){
		return this.level;
	}
	
	public final float getSpeed(){
		return this.speed;
	}
	
	public final float getHeading(){
		return this.heading;
	}
	
	public final void addSample(float x, float y, float z){
		
		float maxDelta = Math.max(Math.abs(x), 
										Math.max(Math.abs(y), 
												Math.abs(z)));
		
		this.samples.add(maxDelta);
		
		if (this.samples.size() == 3){			
			this.lastUpdate = System.currentTimeMillis();
			
			// The second sample scales a full turn: 0.25 gives π/2 radians.
			this.heading = (float) (samples.get(1) *  (2d * Math.PI));
			
			this.speed = samples.get(0);
			
			// Velocity is the speed split along the heading angle.
			this.velocityX = this.speed * Math.cos(this.heading);
			this.velocityY = this.speed * Math.sin(this.heading);
						
			//Scale up the intensity a bit.				
			float intensity = samples.get(2) * 4f;			
			if (intensity > 3d){
				this.level = 3;
			}else if (intensity > 2d){
				this.level = 2;
			}else if (intensity > 1d){
				this.level = 1;
			}else{
				this.level = 0;
			}
			
			//Report the changes to this ghost.
			radar.onGhostVisible(this);
			
			// Clearing makes the next three readings a fresh batch.
			samples.clear();
		}
		
	}
	
	
	public final void expire(){
		
		// The settings value is multiplied by 1000, so it is taken as seconds.
		long timeout = (long)(this.settings.getScaledValue(3) * 1000f);
		if ((System.currentTimeMillis() - this.lastUpdate) > timeout){
			if (this.pending){
				RadarManager.broadcastBlipLost(this.ghostId);
			}
			// Clearing pending means the lost broadcast fires once per timeout.
			this.pending = false;
		}
		
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags){ 

		// The write order must match the read order in the Parcel constructor.
		out.writeInt(this.ghostId);
		out.writeInt(this.level);
		out.writeFloat(this.speed);
		out.writeFloat(this.heading);
		out.writeDouble(this.velocityX);
		out.writeDouble(this.velocityY);
		
	}	
	
	public static final Parcelable.Creator<Ghost> CREATOR 
    = new Parcelable.Creator() {

    	public Ghost createFromParcel(Parcel in) {
    		return new Ghost(in); 
    	} 

    	public Ghost[] newArray(int size) { 
    		return new Ghost[size]; 
    	} 
    }; 	
	
}
