/*
 * Serializable record of a named area with a range, address, alert flag and coordinates; the
 * no-argument constructor gives every field a non-null default.
 */
package com.brilalor.cloveservnew.listdata;

import java.io.Serializable;

public class PassAreaData  implements Serializable{
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public int range;
	public String address;
	public int isAlert;
	public float lat;
	public float lon;
	
	public PassAreaData()
	{
		id = 0; 
		name = ""; 
		range = 200; 
		address = "";
		isAlert = 1; 
		lat = 37.541f; 
		lon = 126.986f;
	}
}
