package com.solravia.android.tubealertsfree;

/*
 * Flag used to determine the App Release Type
 */
public class AppType {
	// TRUE = FREE APP
	// FALSE = PAID APP
	
	// Free flag
	public static boolean isFree=true;
}
