/*
 * Keeps a local directory in step with a remote manifest. init reads a JSON "files" list, plus an
 * optional "ignore" list, through ConnectionJson. start then goes through each entry and downloads
 * it when the local copy is missing, or when its SHA-1 or size differs. Downloads add their byte
 * counts to static progress counters, which getMaxDLValue and getMinDLValue expose. With
 * removeFile enabled, anything under dir whose absolute path init did not record in verifList is
 * deleted afterwards. Most settings are static, so every instance shares them.
 */
package fr.zentavik.chaundl;

import fr.zentavik.chaundl.json.ConnectionJson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chaun14Updater {

	private String url;
	private File dir;

	/**
	 * Size from the manifest of the file now downloading; downloadFile raises minDl by each chunk
	 * read, and start resets minDl to 0 after each download.
	 */
	private static int maxDl = 1;

	private static int minDl = 0;

	private Boolean checkFile = false;

	private Boolean ignoreList = false;

	private JSONArray jsonArray = null;

	private JSONArray ignoreArray = null;

	private static Boolean HideURL = false;

	/**
	 * Absolute paths that the cleanup pass keeps, filled by init from manifest paths and ignore
	 * entries; nothing clears it, so repeated runs in one process keep adding to it.
	 */
	private static List<String> verifList = new ArrayList<String>();

	private static Map<String, Integer> sizeFile = new HashMap<String, Integer>();

	/**
	 * The folder name is stored in the static ConnectionJson.folder, which downloadFile places
	 * between the base URL and each entry path.
	 */
	public Chaun14Updater(String url, String file, File dir) {
		this.url = url;
		this.dir = dir;
		ConnectionJson.folder = file;

	}

	/**
	 * Must run before the download loop because it fills jsonArray. An entry lacking "path" or
	 * "size" is skipped with a printed trace. Ignore entries only go into verifList, so they
	 * survive cleanup but are never downloaded.
	 */
	private void init() throws IOException {
		System.out.println("Chaun14Updater Library By Nael \n");
		if (!HideURL)
			System.out.println("\n#Connection url: " + url + "\n");


		try {
			JSONObject json = ConnectionJson.readJsonFromUrl(url, false);
			jsonArray = json.getJSONArray("files");
			if (ignoreList) {
				json = ConnectionJson.readJsonFromUrl(url, true);
				ignoreArray = json.getJSONArray("ignore");
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				sizeFile.put(jsonArray.getJSONObject(i).getString("path"),
						jsonArray.getJSONObject(i).getInt("size"));

				verifList.add(new File(dir, jsonArray.getJSONObject(i).getString("path")).getAbsolutePath());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		if (ignoreList) {
			System.out.println("************IGNORE_LIST************\n");
			for (int i = 0; i < ignoreArray.length(); i++) {

				try {
					System.out.println("- " + ignoreArray.get(i));
					verifList.add(new File(dir, ignoreArray.get(i).toString()).getAbsolutePath());
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			System.out.println("***********************************");
		}
	}

	public void start() throws IOException {

		if (!dir.exists())
			dir.mkdirs();

		init();
		for (int i = 0; i < jsonArray.length(); i++) {

			File localFile = null;

			try {
				String entryPath = jsonArray.getJSONObject(i).getString("path");
				// Rejects entries that resolve outside dir or onto dir itself, such as "../x", so
				// no write lands beyond the target folder.
				if (!isInsideDir(dir, entryPath)) {
					System.out.println("[ChaunUpdater] Skipping: " + entryPath);
					continue;
				}
				localFile = new File(dir, entryPath);
				folderMkdir(dir, folderSeparator(jsonArray.getJSONObject(i).getString("path")));

			} catch (JSONException e1) {

				e1.printStackTrace();
				continue;
			}

			try {

				// Three download triggers, checked in order: file absent, SHA-1 differing from
				// "sha1", or length differing from "size". The hash is computed first, so a
				// wrong-sized file is still read in full.
				if (!localFile.exists()) {
					maxDl = jsonArray.getJSONObject(i).getInt("size");
					folderMkdir(dir, folderSeparator(jsonArray.getJSONObject(i).getString("path")));
					downloadFile(dir, url, jsonArray.getJSONObject(i).getString("path"),
							jsonArray.getJSONObject(i).getString("path"));
					minDl = 0;
				} else if (!getSHA1(localFile).equals(jsonArray.getJSONObject(i).getString("sha1"))) {
					maxDl = jsonArray.getJSONObject(i).getInt("size");
					localFile.delete();
					folderMkdir(dir, folderSeparator(jsonArray.getJSONObject(i).getString("path")));
					downloadFile(dir, url, jsonArray.getJSONObject(i).getString("path"),
							jsonArray.getJSONObject(i).getString("path"));
					minDl = 0;
				} else if (localFile.length() != jsonArray.getJSONObject(i).getInt("size")) {
					maxDl = jsonArray.getJSONObject(i).getInt("size");
					localFile.delete();
					folderMkdir(dir, folderSeparator(jsonArray.getJSONObject(i).getString("path")));
					downloadFile(dir, url, jsonArray.getJSONObject(i).getString("path"),
							jsonArray.getJSONObject(i).getString("path"));
					minDl = 0;
				}

			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Cleanup runs after downloads, so fetched files already listed in verifList are kept.
		// Files are handled before folders so that folders they emptied can then go.
		if (checkFile) {
			verifFile(dir);
			verifFolder(dir);
		}

	}

	public void removeFile(Boolean enable) {
		checkFile = enable;
	}

	public void ignoreList(Boolean enable) {
		ignoreList = enable;
	}

	public void hideURL(Boolean enable) {
		HideURL = enable;
	}

	public int getMaxDLValue() {
		return maxDl;
	}

	public int getMinDLValue() {
		return minDl;
	}

	public static Boolean getMaintenanceEnable(String url) {
		String dlUrl = url + "/status/";
		if (url.substring(url.length() - 1).equals("/"))
			dlUrl = url.substring(0, url.length() - 1) + "/status/";
		InputStream is = null;

		try {
			is = new URL(dlUrl).openStream();
		} catch (IOException e1) {

			e1.printStackTrace();
			return false;
		}
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonText = null;
			try {
				jsonText = ConnectionJson.readAll(rd);
			} catch (IOException e) {

				e.printStackTrace();
				return false;
			}
			JSONObject json = null;
			try {
				json = new JSONObject(jsonText);
			} catch (JSONException e) {

				e.printStackTrace();
				return false;
			}
			try {
				return json.getBoolean("active");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

		} finally {
			try {
				is.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Same request as getMaintenanceEnable, but returns "message", with "" for every failure.
	 */
	public static String getMaintenanceText(String url) {
		String dlUrl = url + "/status/";

		if (url.substring(url.length() - 1).equals("/"))
			dlUrl = url.substring(0, url.length() - 1) + "/status/";

		InputStream is = null;

		try {
			is = new URL(dlUrl).openStream();
		} catch (IOException e1) {

			e1.printStackTrace();
			return "";
		}
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonText = null;
			try {
				jsonText = ConnectionJson.readAll(rd);
			} catch (IOException e) {

				e.printStackTrace();
				return "";
			}
			JSONObject json = null;
			try {
				json = new JSONObject(jsonText);
			} catch (JSONException e) {

				e.printStackTrace();
				return "";
			}
			try {
				return json.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}

		} finally {
			try {
				is.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes each regular file under dir whose path string is absent from verifList; matching is
	 * exact string equality against File.getAbsolutePath values.
	 */
	private static void verifFile(File dir) {
		try (Stream<Path> walk = Files.walk(Paths.get(dir.getAbsolutePath()))) {

			List<String> result = walk.filter(Files::isRegularFile).map(x -> x.toString())
					.collect(Collectors.toList());

			result.forEach(filePath -> {
				if (!verifList.contains(filePath))
					new File(filePath).delete();
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same rule for directories, dir included; File.delete removes only empty directories, so
	 * folders still holding kept files remain.
	 */
	private static void verifFolder(File dir) {
		try (Stream<Path> walk = Files.walk(Paths.get(dir.getAbsolutePath()))) {

			List<String> result = walk.filter(Files::isDirectory).map(x -> x.toString()).collect(Collectors.toList());

			result.forEach(filePath -> {
				if (!verifList.contains(filePath))
					new File(filePath).delete();
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams the file through SHA-1 in 1024-byte chunks. Adding 0x100 forces three hex digits and
	 * substring(1) keeps the last two, so byte 0x0a becomes "10a", then "0a". This keeps leading
	 * zeros and gives a fixed 40-character string.
	 */
	private static String getSHA1(File file) throws IOException {
		try {

			MessageDigest md = MessageDigest.getInstance("SHA1");
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] dataBytes = new byte[1024];

				int nread = 0;
				while ((nread = fis.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
			}
			byte[] mdbytes = md.digest();

			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < mdbytes.length; i++) {
				sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void folderMkdir(File dir, String path) {
		new File(dir, path).mkdirs();
	}

	/**
	 * Canonical forms resolve "..", "." and symbolic links before the prefix test, so
	 * "sub/../../x" fails. Path.startsWith compares whole name elements, so a sibling "dir2" is
	 * not inside "dir".
	 */
	private static boolean isInsideDir(File dir, String path) throws IOException {
		Path base = dir.getCanonicalFile().toPath();
		Path target = new File(dir, path).getCanonicalFile().toPath();
		return target.startsWith(base) && !target.equals(base);
	}

	// Builds the parent directory path (File.separator separated) from a "/" separated file path
	private static String folderSeparator(String path) {
		int count = 0;
		String result = "";
		// For "a/b/c.txt" each '/' appends the next segment, giving separator+"a"+separator+"b".
		// The final segment, the file name, is never added, and a path without '/' yields "".
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				result += File.separator + path.split("/")[count];
				count++;

			}

		}

		return result;
	}

	/**
	 * Fetches "<url>/<folder>/<urlPath>", dropping one trailing slash from url, and copies it in
	 * 4096-byte chunks into dir/path. It adds each chunk to minDl so progress is visible mid-copy.
	 * Nested finally blocks close the output even if closing the input throws.
	 */
	private static void downloadFile(File dir, String url, String urlPath, String path) throws IOException {

		String dlUrl = url + "/" + ConnectionJson.folder + "/" + urlPath;
		String logURL = dlUrl;
		if (HideURL) {
			// Mask the host in the logged URL, keeping only dots and colons
			String x = "";
			// A host part "ab.cd:80" is logged as "xx.xx:xx", and the logged scheme is always
			// https.
			for (int i = 0; i < url.split("//")[1].length(); i++) {

				if (String.valueOf(url.split("//")[1].charAt(i)).equals("."))
					x += ".";
				else if (String.valueOf(url.split("//")[1].charAt(i)).equals(":"))
					x += ":";
				else
					x += "x";

			}
			logURL = "https://" + x + "/" + ConnectionJson.folder + "/" + urlPath;
		}

		if (url.substring(url.length() - 1).equals("/"))
			dlUrl = url.substring(0, url.length() - 1) + "/" + ConnectionJson.folder + "/" + urlPath;

		System.out.println("[ChaunUpdater] Downloading: " + logURL);

		InputStream is = null;
		FileOutputStream fos = null;

		String outputPath = dir + File.separator + path;

		URL u = new URL(dlUrl);

		try {
			URLConnection urlConn = u.openConnection();

			is = urlConn.getInputStream();
			fos = new FileOutputStream(outputPath);

			byte[] buffer = new byte[4096];
			int length;

			while ((length = is.read(buffer)) > 0) {
				minDl += length;
				fos.write(buffer, 0, length);
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} finally {
				if (fos != null) {
					fos.close();
				}
			}

		}
	}
}
