/*
 * Checks the server's maintenance status first and prints its message instead of updating.
 * Otherwise it builds an updater from the three positional arguments and enables each optional
 * flag whose exact name appears anywhere in args.
 */
package fr.zentavik.chaundl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Main {

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.out.println("Usage: Main <url> <folder> <dir> [removeFile] [ignoreList] [hideURL]");
			return;
		}
		if (Chaun14Updater.getMaintenanceEnable(args[0])) {
			System.out.println(Chaun14Updater.getMaintenanceText(args[0]));
			return;
		}
		Chaun14Updater updater = new Chaun14Updater(args[0], args[1], new File(args[2]));
		List<String> options = Arrays.asList(args);
		updater.removeFile(options.contains("removeFile"));
		updater.ignoreList(options.contains("ignoreList"));
		updater.hideURL(options.contains("hideURL"));
		updater.start();
	}

}
