package com.dalvalio.trustpool;

import static org.junit.Assert.*;

import com.dalvalio.trustpool.constant.TPConstants;

import java.io.File;

import org.junit.Test;

public class DefaultPersistentFolderTest {

	@Test
	public void persistentFolderIsBesideTheClassesWithoutProperty() throws Exception {
		assertNull(System.getProperty("tp_persistent_path"));
		File classes = new File(getClass().getClassLoader().getResource("CiscoRootCAM1.cer").toURI()).getParentFile();

		TrustPool.getInstance().getCertsFromTrustPool();

		File expected = new File(classes.getParentFile(), "tp_persistent");
		assertEquals(expected.getAbsolutePath(), TPConstants.TP_PERSISTENT_DIRECTORY_PATH);
		assertTrue(new File(expected, "call_home_ca").isFile());
	}
}
