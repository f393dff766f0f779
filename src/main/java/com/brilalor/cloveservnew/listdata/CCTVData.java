/*
 * Serializable record for one camera site: its position and distance, building and floor, network
 * address and login, a connection status code, and the list of its channels.
 */
package com.brilalor.cloveservnew.listdata;

import java.io.Serializable;
import java.util.ArrayList;

public class CCTVData  implements Serializable{
	private static final long serialVersionUID = 1L;
	public long idx;
	public float lat;
	public float lon;
	public float distance;
	public String building;
	public String floor;
	public String ip;
	public int  port;
	public String serailNo;
	public String userid;
	public String userPasswd;
	public int  type;
	public String etc1;
	public String etc2;
	public String content;
	public int  isConnect;//0 : 전체 연결끊김, 1:전체 연결됨, 2:일부 연결됨, 3:검증중
	public ArrayList<ChannelData> listChannel = new ArrayList<ChannelData>();
}
