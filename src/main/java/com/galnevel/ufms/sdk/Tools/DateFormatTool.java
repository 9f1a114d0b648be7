/*
 * Formats the current system date as an eight-digit year, month and day string in the default time
 * zone.
 */
package com.galnevel.ufms.sdk.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatTool {

	/**
	 * 获取当前日期，精确到天
	 * @return
	 */
	public static String getCurrentDate(){
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		return fmt.format(date);
	}
	
}
