/*
 * Plain record for one chat message, the row DbAdapter writes to and reads from its chat table.
 */
package com.brilalor.cloveservnew.listdata;

public class ChatData{
	public long uid;
	public long myidx;
	public long idx;
	public int type;  //1-1:1 채팅(텍스트), 2-그룹채팅, 3-사진교환
	public long fromidx;
	public long toidx;
	public String title;
	public String content;
	public long regdate;
	public float lat;
	public float lon;
	public String url;
	public String locaccu;
	public int isread;//0이면 읽지않음, 1이면 읽음
}
