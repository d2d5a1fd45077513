/*
 * Holds one news entry read from a JSON object, where each missing key becomes an empty string,
 * and can write it back out as a JSON string. toJson uses reflection and writes every public
 * String field under its Java field name. So the value read from "imageurl" is written under
 * "imageUrl".
 */
package com.melvovio.app.modules.social;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem {
	public String id;
	public String date;
	public String title;
	public String content;
	public String imageUrl;
	public String source;
	public String subtype;
	public String url;
	public String authorName;
	public String authorImage;
	public String loggingPath;
	
	public NewsItem(JSONObject news) {
		id = news.optString("id", "");
		date = news.optString("date", "");
		title = news.optString("title", "");
		content = news.optString("content", "");
		imageUrl = news.optString("imageurl", "");
		source = news.optString("source", "");
		subtype = news.optString("subtype", "");
		url = news.optString("url", "");
		authorName = news.optString("authorName", "");
		authorImage = news.optString("authorImage", "");
		loggingPath = news.optString("loggingPath", "");
	}
	
	public String toJson() {
		JSONObject obj = new JSONObject();
		
		// getFields returns only public fields, including inherited ones. Any new public String
		// field is therefore added to the output without further code.
		for (Field field : this.getClass().getFields()){
			if (field.getType() == String.class) {
				try {
					obj.put(field.getName(), field.get(this));
				} catch (JSONException e) {
					// A field that fails to read or put is printed and left out, and the rest of
					// the object is still built.
					e.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
			}
		}
		return obj.toString();
	}
}
