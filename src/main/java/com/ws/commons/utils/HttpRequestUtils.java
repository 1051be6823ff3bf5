/*
 * Sends form-encoded HTTP POSTs through HttpURLConnection. Both public methods delegate to post,
 * which can swap in a TLS setup that accepts everything, writes the UTF-8 body and reads the
 * response or error body.
 */
package com.ws.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.ws.log.LogUtils;

/**
 * HTTP POST requests. The answer is the response body, or "" when the request fails; it is never
 * null.
 */
public class HttpRequestUtils {

	/**
	 * Used for both connecting and reading, in milliseconds, so each may take up to 10 s.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Posts param as a form body. verify_cert only matters for https URLs: when false, any
	 * certificate and host name is accepted.
	 */
	public static String sendPost(String url, String param, boolean verify_cert) {
		return post(url, param, null, verify_cert);
	}

	/**
	 * Posts param over https with the given request headers.
	 */
	public static String sendPostByHttps(String url, String param, Map<String, String> headers, boolean verify_cert) {
		// Nothing here requires https: an http URL is posted plainly, and only the extra headers
		// differ from sendPost.
		return post(url, param, headers, verify_cert);
	}

	private static SSLSocketFactory m_trust_all_factory = null;

	/**
	 * The socket factory that accepts any certificate, made once.
	 */
	private static synchronized SSLSocketFactory getTrustAllFactory() throws GeneralSecurityException {
		// Built once under the class lock and reused by every request that skips verification.
		if (m_trust_all_factory == null) {
			SSLContext context = SSLContext.getInstance("TLS");
			// The empty checks accept any chain, and the issuer list is empty, so no certificate
			// is rejected.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String auth_type) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String auth_type) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			m_trust_all_factory = context.getSocketFactory();
		}
		return m_trust_all_factory;
	}

	private static String post(String url, String param, Map<String, String> headers, boolean verify_cert) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both the socket factory and the host name verifier are replaced, since the default
			// verifier alone would still reject a host name that doesn't match.
			if (conn instanceof HttpsURLConnection && !verify_cert) {
				((HttpsURLConnection) conn).setSSLSocketFactory(getTrustAllFactory());
				((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
			}
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Caller headers are set after the default Content-Type, so a caller's Content-Type
			// replaces it.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			OutputStream os = conn.getOutputStream();
			// A null param sends an empty body.
			os.write((param == null ? "" : param).getBytes(StandardCharsets.UTF_8));
			os.close();
			// Status 400 and above is read from the error stream, so the server's error body is
			// still returned; that stream can be null, which gives "".
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int length;
			while (is != null && (length = is.read(buf)) > 0) {
				body.write(buf, 0, length);
			}
			// Decoded as UTF-8 whatever charset the response declares.
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogUtils.warnFormat("{}\t{}\t{}\t{}", HttpRequestUtils.class.getSimpleName(), "post", url, e);
			return "";
		} finally {
			if (conn != null) {
				// Runs on success and failure alike.
				conn.disconnect();
			}
		}
	}
}
