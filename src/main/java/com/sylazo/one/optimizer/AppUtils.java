/*
 * Small shared helpers: a short toast, and an in-place sort of a list of string-keyed maps by one
 * key.
 */
package com.sylazo.one.optimizer;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AppUtils {
	
	public static int OPTION_ONE = 1;
	public static int OPTION_TWO = 2;
	public static int OPTION_THREE = 3;
	
	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sorts coll in place by the value under key. With numeric set, each value's toString must
	 * parse as an int or NumberFormatException is thrown, and a missing key gives
	 * NullPointerException. Without numeric the values are compared as strings, so "10" sorts
	 * before "9".
	 */
	public static void sortByKey(final ArrayList<HashMap<String, Object>> coll, final String key, boolean numeric, boolean ascending) {
		Collections.sort(coll, new Comparator<HashMap<String, Object>>() {
			public int compareMaps(HashMap<String, Object> first, HashMap<String, Object> second) {
				if(numeric) {
					int val1 = Integer.valueOf(first.get(key).toString());
					int val2 = Integer.valueOf(second.get(key).toString());
					if(ascending) {
						return (val1 < val2 ? -1 : (val1 == val2 ? 0 : 1));
					} else {
						// Descending just reverses the sign: values 3, 1, 2 come out 3, 2, 1.
						return (val1 > val2 ? -1 : (val1 == val2 ? 0 : 1));
					}
				}
				return ascending ?
					first.get(key).toString().compareTo(second.get(key).toString()) : 
					second.get(key).toString().compareTo(first.get(key).toString());
			}

			@Override
			public int compare(HashMap<String, Object> first, HashMap<String, Object> second) {
				return compareMaps(first, second);
			}
		});
	}
}
