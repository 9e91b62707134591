/*
 * Case-insensitive substring searches over lists of JSON objects, used to step from the current
 * item to the next one that matches. Each Find*Position method starts at current + 1, wraps past
 * the end to index 0 and checks each element once, so the element at current is tested last. Both
 * sides are lowercased with the default locale. Several fields are tried in turn; the first one
 * that contains val wins, and -1 means nothing matched. findById instead does an exact,
 * case-insensitive comparison of the id field, scanning from index 0.
 */
package com.belnolio.mycloudplayer.utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    //region JsonSearch
    public static int FindGroupPosition(String val, JSONArray ar, int current) {
        // Wrap example: with 5 groups and current = 3, indices are checked in the order 4, 0, 1,
        // 2, 3; current = -1 checks 0 to 4 in order. One subtraction wraps only values below twice
        // the length, so current should lie between -1 and length - 1. Every element must be an
        // object; a non-object entry gives a null o and the call throws.
        int ind = -1;
        Locale def = Locale.getDefault();
        int ind2;
        for (int i = 0; i < ar.length() ; i++) {
            ind2 = current + i + 1;
            if (ind2 >= ar.length()) ind2 -= ar.length();
            JSONObject o = ar.optJSONObject(ind2);
            // An empty val is contained in every string, so it matches the first element checked,
            // at index (current + 1) mod length.
            if (o.optString("title").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.has("description") && o.optString("description").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.has("short_description") && o.optString("short_description").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optJSONObject("creator") != null && o.optJSONObject("creator").optString("username").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            }
        }
        return ind;
    }

    /**
     * Tries title, description, then the nested user's username and full_name. Each element is
     * expected to carry a user object; without one optJSONObject returns null and the lookup
     * throws.
     */
    public static int FindSetPosition(String val, JSONArray ar, int current) {
        int ind = -1;
        Locale def = Locale.getDefault();
        int ind2;
        JSONObject o;
        for (int i = 0; i < ar.length(); i++) {
            ind2 = current + i + 1;
            if (ind2 >= ar.length()) ind2 -= ar.length();
            o = ar.optJSONObject(ind2);
            if (o.optString("title").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optString("description").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optJSONObject("user").optString("username").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optJSONObject("user").optString("full_name").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            }
        }
        return ind;
    }

    /**
     * List-based track search. It tries title, genre and tags, then username and full_name under
     * user, then the same two under activity; each nested pair is tried only when its key is
     * present.
     */
    public static int FindTrackPosition(String val, ArrayList<JSONObject> ar, int current) {
        int ind = -1;
        Locale def = Locale.getDefault();
        int ind2;
        JSONObject o;
        for (int i = 0; i < ar.size(); i++) {
            ind2 = current + i + 1;
            if (ind2 >= ar.size()) ind2 -= ar.size();
            o = ar.get(ind2);
            if (o.optString("title").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optString("genre").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optString("tags").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.has("user") && o.optJSONObject("user").optString("username").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.has("user") && o.optJSONObject("user").optString("full_name").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.has("activity") && o.optJSONObject("activity").optString("username").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.has("activity") && o.optJSONObject("activity").optString("full_name").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            }
        }
        return ind;
    }

    /**
     * Every field tested is top-level. optString yields "" for an absent field, and "" contains
     * only an empty val.
     */
    public static int FindUserPosition(String val, JSONArray ar, int current) {
        int ind = -1;
        Locale def = Locale.getDefault();
        int ind2;
        JSONObject o;
        for (int i = 0; i < ar.length(); i++) {
            ind2 = current + i + 1;
            if (ind2 >= ar.length()) ind2 -= ar.length();
            o = ar.optJSONObject(ind2);
            if (o.optString("username").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optString("permalink").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optString("full_name").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optString("city").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            } else if (o.optString("country").toLowerCase(def).contains(val.toLowerCase(def))) {
                ind = ind2;
                break;
            }
        }
        return ind;
    }
    //endregion


    public static int findById(String val, JSONArray ar) {
        // Scans from index 0 and skips non-object entries. id is read as text, so a numeric id 123
        // matches "123", and a missing id reads as "", matching only an empty val.
        int ind = -1;
        Locale def = Locale.getDefault();
        JSONObject o;
        for (int i = 0; i < ar.length(); i++) {
            o = ar.optJSONObject(i);
            if (o != null) {
                try {
                    if (o.optString("id").toLowerCase(def).equals(val.toLowerCase(def))) {
                        ind = i;
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ind;
    }

    /**
     * JSONArray overload of the track search with the same field order. Non-object entries are
     * skipped. Any exception while matching one element is printed and the scan moves on, so an
     * element without a user object throws before its activity fields are reached and is passed
     * over.
     */
    public static int FindTrackPosition(String val, JSONArray ar, int current) {
        int ind = -1;
        Locale def = Locale.getDefault();
        int ind2;
        JSONObject o;
        for (int i = 0; i < ar.length(); i++) {
            ind2 = current + i + 1;
            if (ind2 >= ar.length()) ind2 -= ar.length();
            o = ar.optJSONObject(ind2);
            if (o != null) {
                try {
                    if (o.optString("title").toLowerCase(def).contains(val.toLowerCase(def))) {
                        ind = ind2;
                        break;
                    } else if (o.optString("genre").toLowerCase(def).contains(val.toLowerCase(def))) {
                        ind = ind2;
                        break;
                    } else if (o.optString("tags").toLowerCase(def).contains(val.toLowerCase(def))) {
                        ind = ind2;
                        break;
                    } else if (o.optJSONObject("user").optString("username").toLowerCase(def).contains(val.toLowerCase(def))) {
                        ind = ind2;
                        break;
                    } else if (o.optJSONObject("user").optString("full_name").toLowerCase(def).contains(val.toLowerCase(def))) {
                        ind = ind2;
                        break;
                    } else if (o.has("activity") && o.optJSONObject("activity").optString("username").toLowerCase(def).contains(val.toLowerCase(def))) {
                        ind = ind2;
                        break;
                    } else if (o.has("activity") && o.optJSONObject("activity").optString("full_name").toLowerCase(def).contains(val.toLowerCase(def))) {
                        ind = ind2;
                        break;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ind;
    }
}
