/*
 * Collects the app's fixed settings as public static constants: purchase item IDs, alarm and
 * polling intervals, distance thresholds, user-type codes and date/time patterns. Other classes
 * read these values directly; nothing here is computed at run time.
 */
package com.brilalor.cloveservnew.utils;

public class GlobalConstant {
	
	public static final String API_BUY_KEY = "YOUR_BASE64_LICENSE_KEY";
	
	public static final String ITEMID_FREE_30DAYS = "30days_service_item";
	public static final String ITEMID_FREE_60DAYS = "60days_service_item";
	public static final String ITEMID_FREE_90DAYS = "90days_service_item";
	
	public static final String COIN_5000 = "coin_5000";
	public static final String COIN_10000 = "coin_10000";
	public static final String COIN_30000 = "coin_30000";
	
	public static final int ALARM_WIFI_ON_TIME = 60;
	public static final int ALARM_WIFI_OFF_TIME_START = 30;
	public static final int ALARM_WIFI_OFF_TIME_END = 50;
	
	/**
	 * Three offsets in ascending order, starting at zero.
	 */
	public static final int[] ALARM_TIMES = { 0, 60, 120 };
	public static final int KEEP_ALIVE_TIME = 5000;
	
	/**
	 * Five distinct codes, 1 through 5, each naming a kind of user.
	 */
	public static final int USERTYPE_CHILD = 1;
	public static final int USERTYPE_SLAVE = 2;
	public static final int USERTYPE_FATHER = 3;
	public static final int USERTYPE_MOTHER = 4;
	public static final int USERTYPE_MASTER = 5;
	
	public static final int WAIT_FOR_REQUEST_LOCATION = 25;
	
	public static final int TIME_CYCLE = 5000;
	public static final int SECONDS_TO_UP = 30000;
	public static final int METERS_TO_UP = 50;
	
	/**
	 * 60*60 evaluates to 3600 and 60*15 to 900, the same 3600 that the end-date check below treats
	 * as one hour.
	 */
	public static final int PASSAREA_DURATION = 60*60;
	public static final int DANGERAREA_DURATION = 60*15;
	
	public static final int REGID_REFRESH_DURATION = 30*60;
	public static final int MEMBER_LOC_UPDATE_DURATION = 5*60;
	
	public static final int ITEM_END_DATE_CHECK_DURATION = 60*60;	//1시간 간격으로 체크한다.
	
	public static final int GPS_SECONDS_TO_UP = 1000*140;
	public static final int GPS_METERS_TO_UP = 150;
	
	/**
	 * Read as SimpleDateFormat patterns, a is the AM/PM marker and hh is the 12-hour clock, so
	 * TIME_FORMAT is the two patterns above joined by a space.
	 */
	public static final String DATE_ONLY_FORMAT = "yyyy.MM.dd";
	public static final String TIME_ONLY_FORMAT = "a hh:mm";
	public static final String TIME_FORMAT = "yyyy.MM.dd a hh:mm";
}
