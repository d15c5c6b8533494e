/*
 * Downloads a JSON object from an update server and parses it. The base URL loses one trailing
 * slash, then gets "/ignore/" or "/" plus the shared static folder plus "/" appended. The whole
 * response is read as UTF-8 text before it is parsed. Callers must set folder before a non-ignore
 * call, because a null folder becomes the literal text "null" in the path.
 */
package fr.zentavik.chaundl.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionJson {

	public static String folder;

	public static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		// read() returns one UTF-16 char at a time and -1 at end of stream, so each char is
		// appended exactly as decoded.
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	public static JSONObject readJsonFromUrl(String url, Boolean ignore) throws IOException, JSONException {
		if (url.substring(url.length() - 1).equals("/"))
			url = url.substring(0, url.length() - 1);
		String jsonUrl = ignore ? url + "/ignore/" : url + "/" + folder + "/";

		InputStream is = new URL(jsonUrl).openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			return new JSONObject(readAll(rd));
		} finally {
			// Closing the underlying stream in finally releases the connection even when parsing
			// throws JSONException.
			is.close();
		}
	}
}
