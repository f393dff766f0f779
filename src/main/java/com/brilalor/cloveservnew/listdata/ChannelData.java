/*
 * Serializable pair of a channel number and its display name.
 */
package com.brilalor.cloveservnew.listdata;

import java.io.Serializable;

public class ChannelData implements Serializable{
	private static final long serialVersionUID = 1L;
	public int no;
	public String name;
}
