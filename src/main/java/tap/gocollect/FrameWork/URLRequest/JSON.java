/*
 * Static helpers over org.json that catch JSONException and return a fixed fallback instead, so
 * callers test for a sentinel value rather than handle exceptions. The fallbacks differ by method,
 * so each caller must know which one it gets: an empty string, a single space, -1, 0, 1, false,
 * null or an empty array.
 */
package tap.gocollect.FrameWork.URLRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tap.gocollect.Helpers.lo;

public class JSON {
	
	/**
	 * A null object, a lookup error and the text "null" in any letter case all give "".
	 */
	public static String getStringfromJSON(JSONObject p_obj, String name) {
		String result = "";

		if(p_obj == null)
			return result;
		
		try {
			result = p_obj.getString(name);
			
			if(result.equalsIgnoreCase("null")){
				result = "";
			}
		}
		catch (JSONException e) {
		}

		return result;
	}
	
	/**
	 * Unlike several other getters there is no null check, so a null object throws
	 * NullPointerException; a missing or non-integer value gives " ", a single space, not "".
	 */
	public static String getIntegerStringfromJSON(JSONObject p_obj, String name) {
		int result;
		try {
			result = p_obj.getInt(name);
		} catch (JSONException e) {
			return " ";
		}

		return String.valueOf(result);
	}
	
	/**
	 * -1 marks a null object while 0 marks a missing or unreadable value, so callers cannot tell a
	 * stored 0 from an absent one.
	 */
	public static int getIntegerFromJSON(JSONObject p_obj, String name) {

		if(p_obj == null)
			return -1;
		
		int result = 0;
		try {
			result = p_obj.getInt(name);
		} catch (JSONException e) {
		}

		return result;
	}
	
	public static JSONObject makeObjectFromString(String p_json) {
		JSONObject obj = null;
		
		try {
			obj = new JSONObject(p_json);
		} catch (JSONException e) {
		}
		
		return obj;
	}
	
	public static JSONArray makeArrayFromString(String p_json) {
		JSONArray array = null;
		try {
			array = new JSONArray(p_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		return array;
	}
	
	/**
	 * Falls back to 1, not 0, when the index is out of range or the element is not a number.
	 */
	public static int getIntegerFromJSON(JSONArray p_array, int index) {
		int num = 1;
		
		try {
			num = p_array.getInt(index);
		} catch (JSONException e) {
		}
		
		return num;
	}
	
	public static double getDoubleFromJSON(JSONArray p_obj, int index) {
		double num = 0;
		
		try {
			num = p_obj.getDouble(index);
		} catch (JSONException e) {
		}
		
		return num;
	}

	/**
	 * On failure the key and the whole object's text are passed to lo.g and 0 is returned.
	 */
	public static double getDoubleFromJSON(JSONObject p_obj, String name) {
		double num = 0;

		try {
			num = p_obj.getDouble(name);
		} catch (JSONException e) {
			lo.g("problem with " +  name + " -> object: " + p_obj.toString());
		}

		return num;
	}
	
	public static boolean getBooleanFromJSON(JSONObject p_obj, String name) {
		boolean res = false;
		
		try {
			res = p_obj.getBoolean(name);
		} catch (JSONException e) {
		}
		
		return res;
	}
	
	public static JSONObject getObjectFromJSON(JSONArray p_obj, int index) {
		JSONObject obj = null;
		
		try {
			obj = p_obj.getJSONObject(index);
		} catch (JSONException e){
		}
		
		return obj;
	}

	/**
	 * The has check skips absent keys without an exception; a present value that is not an object
	 * still fails and gives null.
	 */
	public static JSONObject getObjectFromJSON(JSONObject p_obj, String key) {
		JSONObject obj = null;

		if(p_obj == null)
			return obj;

		try {
			if (p_obj.has(key))
				obj = p_obj.getJSONObject(key);
		} catch (JSONException e) {
		}

		return obj;
	}

	/**
	 * Behaves exactly like getObjectFromJSON(JSONObject, String).
	 */
	public static JSONObject getObjectFromJSONSterium(JSONObject p_obj, String key) {
		JSONObject obj = null;

		if(p_obj == null)
			return null;

		try {
			if (p_obj.has(key))
				obj = p_obj.getJSONObject(key);
		} catch (JSONException e) {
		}

		return obj;
	}
	
	/**
	 * Starts from a new empty array, so a missing key yields an empty array rather than null.
	 */
	public static JSONArray getJSONArrayfromJSON(JSONObject p_obj, String name) {
		JSONArray array = new JSONArray();
		
		try {
			array = p_obj.getJSONArray(name);
		} catch (JSONException e) {
		}
		
		return array;
	}
	
	public static void putInJSONObject(JSONObject p_obj, String key, String value) {
		try {
			p_obj.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putInJSONObject(JSONObject p_obj, String key, JSONObject value) {
		try {
			p_obj.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	public static void putInJSONObject(JSONObject p_obj, String key, JSONArray value) {
		try {
			p_obj.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Converts whatever the element is with toString, so numbers and nested values come back as
	 * text; a failed lookup gives null.
	 */
	public static String getStringFromJSONArray(JSONArray p_array, int index) {
		
		String str = null;
		
		try {
			str = p_array.get(index).toString();
		} catch (JSONException e) {
		}
		
		return str;
	}
	
	/**
	 * Returns null only if the UTF-8 charset is rejected.
	 */
	public static byte[] JSONToByte(JSONObject p_obj) {
		byte[] bytes = null;
		
		try {
			bytes = p_obj.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		
		return bytes;
	}
	
	/**
	 * Copies by serialising and parsing again, so nested objects and arrays in the result are
	 * separate instances.
	 */
	public static JSONObject copyJSONObject (JSONObject p_obj) {
		JSONObject obj = null;
		
		try {
			obj = new JSONObject(p_obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * Parses the same way as makeObjectFromString, but prints the stack trace on failure.
	 */
	public static JSONObject JSONFromString (String p_json) {
		JSONObject obj = null;
		
		try {
			obj = new JSONObject(p_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}

}
