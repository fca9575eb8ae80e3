/*
 * Names where a request came from, each with the lowercase name used in bundles and JSON. It
 * builds the tail of the digest and done URLs by combining its own name with
 * RequestType.getUrlSegment.
 */
package br.com.selranix.mobileidframework.services.modelo;

import androidx.annotation.NonNull;

public enum RequestOrigin {

	PLUGIN("plugin"),
	DESKTOP("desktop"),
	DIRECT("direct"),
	RSA("rsa"),
	SESSION("session");

	private final String originName;

	RequestOrigin(String originName) {
		this.originName = originName;
	}

	/**
	 * Matching ignores case, so "Plugin" gives PLUGIN. An unknown or null name throws
	 * RuntimeException rather than returning null.
	 */
	public static RequestOrigin fromName(String originName) {
		for (RequestOrigin origin : values()) {
			if (origin.originName.equalsIgnoreCase(originName)) {
				return origin;
			}
		}
		throw new RuntimeException("\"" + originName + "\" não é uma origem válida");
	}

	@NonNull
	public CharSequence getDigestSubUrl(RequestType type) {
		CharSequence charSequence;
		// Session requests end in "payload" and every other origin ends in "digest", so SESSION
		// gives "session/payload" while DESKTOP gives "desktop/digest".
		RequestOrigin requestOrigin = RequestOrigin.fromName(this.originName);
		if (requestOrigin.equals(RequestOrigin.SESSION)) {
			charSequence = new StringBuilder(type.getUrlSegment(this)).append('/').append("payload");
		} else {
			charSequence = new StringBuilder(type.getUrlSegment(this)).append('/').append("digest");
		}
		return charSequence;
	}

	@NonNull
	public CharSequence getDoneSubUrl(RequestType type) {
		return new StringBuilder(type.getUrlSegment(this)).append('/').append("done");
	}

	public String getOriginName() {
		return originName;
	}
}
