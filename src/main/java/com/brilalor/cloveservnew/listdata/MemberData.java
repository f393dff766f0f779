/*
 * Plain record for one row of DbAdapter's member table.
 */
package com.brilalor.cloveservnew.listdata;

public class MemberData {
    public long uid;
	public long idx;
	public String phone;
	public String name;
	public String nickname;
	public int type; //1-등록, 2-승인대기, 3-승인완료
	public int etc;
}
