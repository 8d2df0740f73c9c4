package com.dravitia.scrambl3.account;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CertificateStore {

	private static final String TAG = CertificateStore.class.getSimpleName();
	
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	private Hashtable<String, X509Certificate> certificates = new Hashtable<String, X509Certificate>();
	
	private static class CertificateStoreHolder {
		public static final CertificateStore instance = new CertificateStore();
	}
	
	public static CertificateStore getInstance() {
		return CertificateStoreHolder.instance;
	}
	
	private CertificateStore(){
		// Caches the system CA store's certificates by alias.
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			ks.load(null, null);
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate cert = ks.getCertificate(alias);
				if(cert != null && cert instanceof X509Certificate) {
					certificates.put(alias, (X509Certificate)cert);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public X509Certificate getCertificate(String alias) {
		X509Certificate certificate;
		if(lock.readLock().tryLock()) {
			certificate = certificates.get(alias);
			lock.readLock().unlock();
		} else {
			/*
			 * We were unable to acquire the read lock. Bypass the cached certificates and read it directly
			 * from the system CA store.
			 */
			certificate = null;
			try {
		        KeyStore ks = KeyStore.getInstance("AndroidCAStore");
		        ks.load(null, null);
		        Certificate cert = ks.getCertificate(alias);
		        if(cert != null && cert instanceof X509Certificate) {
		        	certificate = (X509Certificate)cert;
		        }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		
		return certificate;
	}
	
	public Hashtable<String, X509Certificate> getCertificates() {
		// Performs a clone of the certificates and hands it back rather than the original object.
		lock.readLock().lock();
		Hashtable<String, X509Certificate> cloned = (Hashtable<String, X509Certificate>)certificates.clone();
		lock.readLock().unlock();
		return cloned;
	}
}
