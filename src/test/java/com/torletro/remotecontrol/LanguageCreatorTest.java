/*
 * Writes the same marker text into every listed controller script and its matching scene view
 * under a temporary root. It then runs parseFile over that root with a two-entry table and checks
 * two of the rewritten files. Both double and single quotes are covered. Each expected text ends
 * with a newline that the written input did not have.
 */
package com.torletro.remotecontrol;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** L5: parseFile puts the table's strings in place of the L("key") / L('key') markers. */
public class LanguageCreatorTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void markersInTheTranslatedFilesGetTheTablesStrings() throws Exception {
		String[] files = { "MediaControl-assistant.js", "FirstLaunch-assistant.js", "ModuleSelection-assistant.js",
				"PasswordChange.js", "RetryPage-assistant.js", "Scanning-assistant.js" };
		File controllers = mFolder.newFolder("controllers");
		File views = mFolder.newFolder("views");
		for (String name : files) {
			Files.write(new File(controllers, name).toPath(), "x = L(\"OK\");".getBytes(StandardCharsets.UTF_8));
			// The pattern maps "Scanning-assistant.js" to "Scanning-scene.html" and
			// "PasswordChange.js" to "PasswordChange-scene.html", so each view sits beside its
			// controller's name.
			String scene = name.replaceAll("-assistant\\.js|\\.js", "-scene.html");
			Files.write(new File(views, scene).toPath(), "<b>L('Retry')</b> and L(\"OK\")".getBytes(StandardCharsets.UTF_8));
		}
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("OK", "Okay");
		table.put("Retry", "Nochmal");

		new LanguageCreator().parseFile(table, mFolder.getRoot().getPath());

		// Only one controller and one view are read back; the table swaps "OK" for "Okay" and
		// "Retry" for "Nochmal".
		assertEquals("x = Okay;\n", Files.readString(new File(controllers, "Scanning-assistant.js").toPath()));
		assertEquals("<b>Nochmal</b> and Okay\n", Files.readString(new File(views, "PasswordChange-scene.html").toPath()));
	}
}
