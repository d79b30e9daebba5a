// Stand-in for the Umeng social SDK's log switch: a flag only, nothing is logged.
package com.umeng.socialize.utils;

public class Log {
	public static boolean LOG;
}
