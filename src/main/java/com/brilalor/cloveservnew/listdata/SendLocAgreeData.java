package com.brilalor.cloveservnew.listdata;

public class SendLocAgreeData {
	public String name;
	public int type;//1-사회관계망, 2-정보제공에 대하여서만 동의했을때
	public int value;//상위nbit는 제한권한을 의미함 
}
