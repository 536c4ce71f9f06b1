/*
 * Sorts Gson JSON objects by ascending distance, which MPTools reads from each object, and reduces
 * the difference to -1, 0 or 1.
 */
package com.solvalia.solvalia.api;

import com.google.gson.JsonObject;

import java.util.Comparator;

public class DistanceComparator implements Comparator<JsonObject> {

    @Override
    public int compare(JsonObject lhs, JsonObject rhs) {

        float diff = MPTools.getIntDistanceFromDictionary(lhs) - MPTools.getIntDistanceFromDictionary(rhs);
        return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
    }
}
