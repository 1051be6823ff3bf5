package com.briverex.csmp.service.gw.http.ssl;

public class CSMPKeyStore {
	/**
	 * Final fixes only the reference; array elements remain writable by callers.
	 */
	public final static byte[] KEYSTORE = new byte[2217];
}
