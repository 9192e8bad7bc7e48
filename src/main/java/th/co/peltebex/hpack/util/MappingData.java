/*
 * Flattens a server JSON reply for display, turning the profile into a map under fixed keys and
 * the menus into three parallel arrays. Both methods read below the top-level response object and
 * print any JSONException instead of throwing it.
 */
package th.co.peltebex.hpack.util;

import android.text.Html;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MappingData
{
	public static Map<String, String> profiles(JSONObject res)
	{
		String keyAvatar = "avatar";
		String keyFullname = "fullname";
		String keyMSISDN = "msisdn";
		String keyBalance = "balance";
		String keyAvatarURL = "avatar_url";
		String keyProfileURL = "profile_url";
		String keyProfileTitle = "profile_title";
		String keyProfileParam = "profile_param";
	
		Map<String, String> profile = null;
		
		try
		{
			JSONObject jsonProfile = res.getJSONObject("response").getJSONObject("profile");
			
			// Created before the fields are read, so a missing field returns a partly filled map,
			// while a missing response or profile returns null.
			profile = new HashMap<String, String>();
			profile.put(keyAvatar, jsonProfile.getString("avatar_src"));
			profile.put(keyFullname, jsonProfile.getString("fullname"));
			profile.put(keyMSISDN, jsonProfile.getString("msisdn"));
			profile.put(keyBalance, jsonProfile.getString("balance"));
			profile.put(keyAvatarURL, jsonProfile.getString("avatar_url"));
			profile.put(keyProfileURL, jsonProfile.getString("profile_url"));
			profile.put(keyProfileParam, jsonProfile.getString("profile_param"));			
			// Concatenation keeps only the text of fromHtml's result, which appends a non-breaking
			// space and a down-pointing triangle to the title.
			profile.put(keyProfileTitle, jsonProfile.getString("profile_title") + Html.fromHtml("&nbsp;&#9660;"));
		}
		catch (JSONException e) { e.printStackTrace(); }
		
		return profile;
	}
	
	
	public static Map<String, String[]> menus(JSONObject res)
	{
		String keyTitle = "menusTitle";
		String keyLink = "menusLink";
		String keyParam = "menusParam";
	
		Map<String, String[]> menus = null; 
		
		try
		{
			JSONArray ja = res.getJSONObject("response").getJSONArray("menus");
			
			int total = ja.length();
			String[] menusTitle = new String[total];
			String[] menusLink = new String[total];
			String[] menusParam = new String[total];
			
			for(int i = 0; i < total; i++)
			{
				JSONObject jo = ja.getJSONObject(i);
				menusTitle[i] = jo.getString("title");
				menusLink[i] = jo.getString("url");
				menusParam[i] = jo.getString("param");
			}
			
			// Created only after every entry parses, so one bad entry yields null; index i in all
			// three arrays describes the same menu item.
			menus = new HashMap<String, String[]>();
			menus.put(keyTitle, menusTitle);
			menus.put(keyLink, menusLink);
			menus.put(keyParam, menusParam);
		}
		catch (JSONException e) { e.printStackTrace(); }
		
		return menus;
	}
}
