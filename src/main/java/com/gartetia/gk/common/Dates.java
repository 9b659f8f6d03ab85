/*
 * Holds one point in time in a Calendar and reads its fields back as a one-based month and a
 * 24-hour clock. Each constructor sets the Date and copies it into the calendar once, and every
 * getter then reads only the calendar, so the two string methods are built from the same field
 * values.
 */
package com.gartetia.gk.common;

import java.util.Calendar;
import java.util.Date;

class Dates {

	Date date = null;
	Calendar calendar = Calendar.getInstance();

	/** 构造方法 */
	public Dates() {
		date = new Date();
		calendar.setTime(date);
	}
	
	/** 构造方法 */
	public Dates(Date date) {
		this.date=date;
		calendar.setTime(this.date);
	}
	
	/**
	 * 构造方法
	 * @param year
	 * @param month
	 * @param date
	 */
	public Dates(int year,int month,int date) {
		// Date(int,int,int) counts years from 1900 and months from zero, so the offsets turn a
		// normal year and a month 1 to 12 into those units, and the time is midnight local time.
		this.date = new Date(year-1900, month-1, date);
		calendar.setTime(this.date);
	}
	
	/**
	 * 取得当前年
	 */
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}
	
	/** 取得当前月 */
	public int getMonth() {
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, the same range the
		// three-argument constructor accepts.
		return calendar.get(Calendar.MONTH)+1;
	}
	
	/** 取得当前日期 */
	public int getDay() {
		return calendar.get(Calendar.DATE);
	}
	
	/** 取得当前时 */
	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	/** 取得当前分 */
	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}
	
	/** 取得当前秒 */
	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}
	
	/** 取得当前的日期，格式为 年-月-日（不补零） */
	public String getDate() {
		// Numbers are appended with no padding, so month 3 and day 5 end in "-3-5" rather than
		// "-03-05".
		return new StringBuffer()
		      .append(this.getYear()).append("-")
		      .append(this.getMonth()).append("-")
		      .append(this.getDay()).toString();
	}
	
	/** 取得当前的时间，格式为 时:分:秒（24小时制，不补零） */
	public String getTime(){
		return new StringBuffer()
		      .append(getHour()).append(":")
		      .append(getMinute()).append(":")
		      .append(getSecond()).toString();
	}

}
