/*
 * Checks where the persistent folder goes when tp_persistent_path is unset: a tp_persistent folder
 * beside the directory that holds the class resources. The second test rebuilds that layout under
 * a path that contains a space and loads TPConstants afresh, to see that the path is kept
 * literally and not percent-encoded.
 */
package com.dalvalio.trustpool;

import static org.junit.Assert.*;

import com.dalvalio.trustpool.constant.TPConstants;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.junit.Test;

public class DefaultPersistentFolderTest {

	@Test
	public void persistentFolderIsBesideTheClassesWithoutProperty() throws Exception {
		// This only holds if no earlier test in this JVM set the property.
		assertNull(System.getProperty("tp_persistent_path"));
		File classes = new File(getClass().getClassLoader().getResource("CiscoRootCAM1.cer").toURI()).getParentFile();

		TrustPool.getInstance().getCertsFromTrustPool();

		File expected = new File(classes.getParentFile(), "tp_persistent");
		assertEquals(expected.getAbsolutePath(), TPConstants.TP_PERSISTENT_DIRECTORY_PATH);
		assertTrue(new File(expected, "call_home_ca").isFile());
	}

	@Test
	public void persistentFolderIsBesideTheClassesInAFolderWhosePathHasASpace() throws Exception {
		Path classes = Path.of(getClass().getClassLoader().getResource("CiscoRootCAM1.cer").toURI()).getParent();
		Path copy = Files.createDirectories(Files.createTempDirectory("tp").resolve("with space")).resolve("classes");
		try (Stream<Path> files = Files.walk(classes)) {
			// The walk yields the classes folder first; it relativizes to an empty path, so the
			// first copy creates the copy folder itself before its contents.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, copy.resolve(classes.relativize(file).toString()));
			}
		}
		URL log4j = Logger.class.getProtectionDomain().getCodeSource().getLocation();
		// Using the platform loader as parent keeps the test's own TPConstants out; the log4j
		// location is added because Logger would otherwise be missing.
		ClassLoader loader = new URLClassLoader(new URL[] { copy.toUri().toURL(), log4j }, ClassLoader.getPlatformClassLoader());
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			// Initializing the class runs its static setup, which works out the folder from where
			// this loader found the classes.
			Class<?> constants = Class.forName(TPConstants.class.getName(), true, loader);

			File expected = new File(copy.getParent().toFile(), "tp_persistent");
			// The value is read by reflection because this TPConstants is a different class from
			// the one the test imports.
			assertEquals(expected.getAbsolutePath(), constants.getField("TP_PERSISTENT_DIRECTORY_PATH").get(null));
			assertTrue(new File(expected, "ios_core.p7b").isFile());
		} finally {
			Thread.currentThread().setContextClassLoader(contextLoader);
		}
	}
}
