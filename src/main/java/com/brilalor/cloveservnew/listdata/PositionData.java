/*
 * Serializable record of one reported position: latitude, longitude, accuracy text and
 * registration time.
 */
package com.brilalor.cloveservnew.listdata;

import java.io.Serializable;

public class PositionData implements Serializable{
	private static final long serialVersionUID = 1L;
	public int idx;
	public float lat;
	public float lon;
	public String locaccu;
	public long regdate;
}
