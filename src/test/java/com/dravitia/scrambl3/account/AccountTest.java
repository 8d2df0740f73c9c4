package com.dravitia.scrambl3.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dravitia.scrambl3.Device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Device device;

	@Before public void setUp() throws Exception { device = new Device(); }
	@After public void tearDown() throws Exception { device.shutdown(); }

	private static byte[] keyData(String... entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String e : entries) {
			out.write((e.length() + "\n" + e).getBytes(StandardCharsets.ISO_8859_1));
		}
		return out.toByteArray();
	}

	@Test
	public void loginLoadsTheProvidersKeys() throws Exception {
		device.login("alice", "pw");
		KeyByte keys = device.app.getHelper().keyBytes;
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		rsa.generatePrivate(new PKCS8EncodedKeySpec(keys.getKeyPairs()[0]));
		rsa.generatePublic(new X509EncodedKeySpec(keys.getKeyPairs()[1]));
		assertEquals("EC", keys.privateKey.getAlgorithm());

		// The stored profile, loaded again, goes through a parcel and logs out.
		Parcel parcel = Parcel.obtain();
		new UserProfile(device.app).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		UserProfile copy = (UserProfile) UserProfile.CREATOR.createFromParcel(parcel);
		assertArrayEquals(keys.getRawData(), copy.keyBytes.getRawData());
		copy.logout();
		assertFalse(device.app.getFileStreamPath("user_profile").exists());

		// A failed fetch is a KeyException, which refuses the login.
		assertThrows(KeyException.class, () -> new KeyByte("https://localhost:" + device.provider.getHttpsPort() + "/getkeys.cgi?user=nobody"));
		assertThrows(KeyException.class, () -> new KeyByte("keys"));
	}

	@Test
	public void keyDataIsLengthPrefixedEntriesWithEmptyOnesSkipped() throws Exception {
		ECPrivateKey ec = (ECPrivateKey) KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
		String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getEncoder().encodeToString(ec.getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		KeyByte keys = new KeyByte(keyData("pub\n1", "", "\n\0priv\n", pem, "a", "b", "c"));
		assertArrayEquals("\n\0priv\n".getBytes(StandardCharsets.ISO_8859_1), keys.getKeyPairs()[0]);
		assertArrayEquals("pub\n1".getBytes(StandardCharsets.ISO_8859_1), keys.getKeyPairs()[1]);
		assertEquals(ec.getS(), ((ECPrivateKey) keys.privateKey).getS());

		assertNull(new KeyByte(keyData("a", "b", "not a pem", "c", "d", "e")).privateKey);
		// Fewer than six entries, or none: a KeyException.
		assertThrows(KeyException.class, () -> new KeyByte(keyData("a", "b", "not a pem", "c")));
		assertThrows(KeyException.class, () -> new KeyByte(new byte[0]));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Test
	public void certificateStoreIsOneStoreHandingOutCopies() {
		CertificateStore store = CertificateStore.getInstance();
		assertSame(store, CertificateStore.getInstance());
		assertNull(store.getCertificate("unknown"));
		Hashtable copy = store.getCertificates();
		assertNotSame(copy, store.getCertificates());
		copy.put("unknown", "changed");
		assertTrue(store.getCertificates().isEmpty());
		assertNull(store.getCertificate("unknown"));
	}

	@Test
	public void profileSettingsCopyAndEqualityGoBySequence() {
		ProfileSettings settings = new ProfileSettings();
		settings.setLabel("alice");
		ProfileSettings copy = settings.copy();
		assertNotSame(settings, copy);
		assertEquals("alice", copy.toString());
		copy.setLabel("bob");
		assertEquals("alice", settings.toString());
		assertEquals(settings, copy);
		assertEquals(settings, settings.clone());
		assertNotEquals(settings, null);
		assertNotEquals(settings, "alice");
	}
}
