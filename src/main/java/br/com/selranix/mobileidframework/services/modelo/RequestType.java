/*
 * Lists the request kinds. Each kind has a one-letter code used in bundles and JSON, and a long
 * description that becomes the URL segment for plugin requests.
 */
package br.com.selranix.mobileidframework.services.modelo;

public enum RequestType {

	AUTHENTICATION( "A", "authentication" ),
	SIGNATURE( "S", "signature" ),
	AUTHORIZATION( "T", "authorization" ),
	;

	private String code;
	private String longDescription;
	
	/**
	 * Matching ignores case, so "s" gives SIGNATURE. A null or unknown code throws
	 * RuntimeException.
	 */
	public static RequestType fromCode(String code) {
		for (RequestType requestType : values()) {
			if (requestType.code.equalsIgnoreCase(code)) {
				return requestType;
			}
		}
		throw new RuntimeException("\"" + code + "\" não é um tipo válido");
	}

    RequestType(String code, String longDescription) {
		this.code = code;
		this.longDescription = longDescription;
	}

	// Plugin requests use the type's description; direct requests share the desktop path
	CharSequence getUrlSegment(RequestOrigin origin) {
		if (origin == RequestOrigin.PLUGIN) {
			// A PLUGIN SIGNATURE request yields "signature", and RequestOrigin then appends
			// "/digest" or "/done".
			return new StringBuilder(47).append(longDescription);
		} else {
            origin = origin == RequestOrigin.DIRECT ? RequestOrigin.DESKTOP : origin;
			return new StringBuilder(47).append(origin.getOriginName());
		}
	}
	
	public String getCode() {
		return code;
	}

	public String getLongDescription() {
		return longDescription;
	}
	
}
