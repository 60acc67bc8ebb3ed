package com.galvano.tracker.ue4;

import android.util.Log;

public class JTLog {
	/**
	 * Logging starts off, so nothing is written until enableLog is called. volatile makes a toggle
	 * from one thread visible to the others.
	 */
	private static volatile boolean DISABLED = true;
	
	/**
	 * Enable log
	 */
	public static void enableLog(){
		DISABLED = false;
	}
	
	/**
	 * Disable log
	 */
	public static void disableLog(){
		DISABLED = true;
	}
	
	
	/**
	 * Send a VERBOSE log message
	 */
	public static void v(String tag, String msg, Object... args){
		// The check comes before formatting, so disabled calls skip String.format. msg is a format
		// pattern, so a literal % in it must be written as %%.
		if(DISABLED)
			return;
		Log.v(tag, String.format(msg, args));
	}
	
	/**
	 * Send a DEBUG log message
	 */
	public static void d(String tag, String msg, Object... args){
		if(DISABLED)
			return;
		Log.d(tag, String.format(msg, args));
	}
	
	/**
	 * Send an INFO log message
	 */
	public static void i(String tag, String msg, Object... args){
		if(DISABLED)
			return;
		Log.i(tag, String.format(msg, args));
	}
	
	/**
	 * Send an ERROR log message
	 */
	public static void e(String tag, String msg, Object... args){
		if(DISABLED)
			return;
		Log.e(tag, String.format(msg, args));
	}
	
	/**
	 * Send an ERROR log message
	 */
	public static void e(Throwable t, String tag, String msg, Object... args){
		if(DISABLED)
			return;
		Log.e(tag, String.format(msg, args), t);
	}
}
