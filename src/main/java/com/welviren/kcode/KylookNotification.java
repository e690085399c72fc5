/*
 * Plain data holder for one notification; status and flag take the int codes defined above, id
 * defaults to -1 and ts to 0.
 */
package com.welviren.kcode;

public class KylookNotification {
	
	public static int STATUS_NEW = 0;
	public static int STATUS_VIEWED = 1;
	public static int STATUS_CLICKED = 2;
	
	public static int FLAG_NONE = 0;
	public static int FLAG_NEEDVIEW = 1;
	public static int FLAG_NEEDCLICK = 2;
	
	public int id = -1;
	public int status = KylookNotification.STATUS_NEW;
	public int flag = KylookNotification.FLAG_NONE;
	public String title = "";
	public String message = "";
	public String notType;
	public Long ts = new Long(0);
}
