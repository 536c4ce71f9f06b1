/*
 * Orders parking JSON objects by ascending price read through MPTools, for the price sort in the
 * search filter.
 */
package com.solvalia.solvalia.api;

import com.google.gson.JsonObject;

import java.util.Comparator;

public class PriceComparator implements Comparator<JsonObject> {

	@Override
	public int compare(JsonObject o1, JsonObject o2) {
		Float price1 = MPTools.getFloatPriceFromDictionary(o1);
		Float price2 = MPTools.getFloatPriceFromDictionary(o2);
		
		return price1 < price2 ? -1 : price1 > price2 ? 1 : 0;
	}
}
