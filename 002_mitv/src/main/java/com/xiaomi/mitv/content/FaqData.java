package com.xiaomi.mitv.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqData {
	
	public static class Item  {
		private long timestamp;
		private String title;
		private String htmlContent;

		public Item(long timestamp, String title, String htmlContent) {
			this.timestamp = timestamp;
			this.title = title;
			this.htmlContent = htmlContent;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getTitle() {
			return title;
		}
		
		String getRawContent() {
			return htmlContent;
		}
		
		/**
		 * Wraps the stored fragment in a minimal UTF-8 HTML page. toString uses getRawContent
		 * instead, so a saved and reloaded item is not wrapped twice.
		 */
		public String getHtmlContent() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("<html><head><meta charset=\"UTF-8\"></head><body>");
			buffer.append(htmlContent);
			buffer.append("</body></html>");
			return buffer.toString();
		}
	}
	
	/**
	 * Reads a JSON array of {id, title, content} objects, with id becoming the item timestamp. On
	 * malformed input, items parsed before the error are kept and the rest dropped.
	 */
	public static FaqData loadString(String data) {
		FaqData qa = new FaqData();
		try {
			JSONArray list = new JSONArray(data);
			for(int i=0; i<list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				long id = o.getLong("id");
				String title = o.getString("title");
				String content = o.getString("content");
				qa.mQaList.add(new Item(id, title, content));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return qa;
	}
	
	public static class Builder {
		
		private FaqData mData;
		public Builder() {
			mData = new FaqData();
		}
		
		public Builder add(Item item) {
			mData.mQaList.add(item);
			return this;
		}
		
		public FaqData create() {
			return mData;
		}
		
	}

	private List<Item> mQaList;

	/**
	 * Private, so instances come only from loadString or Builder.
	 */
	private FaqData() {
		mQaList = new ArrayList<FaqData.Item>();
	}

	/**
	 * Returns the live list, so changes to it change this object.
	 */
	public List<Item> getItems() {
		return mQaList;
	}

	/**
	 * Writes the same shape loadString reads, or "" if building the JSON fails.
	 */
	public String toString() {
		try {
			JSONArray data = new JSONArray();
			for(Item i : mQaList) {
				JSONObject o = new JSONObject();
				o.put("id", i.getTimestamp());
				o.put("title", i.getTitle());
				o.put("content", i.getRawContent());
				data.put(o);
			}
			return data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	
}
