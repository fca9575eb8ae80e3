/*
 * Carries one push request's origin, type, source app name, request code, token, verification code
 * and direct-push flag as an immutable value that only the nested Builder can create. The Builder
 * fills its fields from an Android Bundle, a JSON object or a single token string, and build()
 * passes them to the private constructor. toBundle writes the same keys fromBundle reads, so a
 * request survives a round trip through intent extras. The URL helpers join a base URL with the
 * sub-path that RequestOrigin and RequestType compute together. getWarningMessageString picks
 * localized strings by type and origin to format a message for the user.
 */
package br.com.selranix.mobileidframework.services.modelo;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import br.com.selranix.mobileidframework.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestID {

	private final RequestType requestType;
	
	private final RequestOrigin origin;
	
	private final String requestCode;
	
	private final String requestSourceAppName;
	
	private final String token;
	
	private final String verificationCode;

	private final boolean directPush;
	
	public static class Builder {
		
		private RequestOrigin origin;
		
		private RequestType requestType;
		
		private String requestSourceAppName;
		
		private String requestCode;
		
		private String token;
		
		private String verificationCode;

		private boolean directPush;
		
		/**
		 * Reads the keys that toBundle writes. A missing "origin" or "requestType" extra reaches
		 * fromName or fromCode as null, and those throw because equalsIgnoreCase never matches
		 * null. A missing "directPush" reads as false.
		 */
		public Builder fromBundle(Bundle intentExtra) {
			origin = RequestOrigin.fromName(intentExtra.getString("origin"));
			requestType = RequestType.fromCode(intentExtra.getString("requestType"));
			requestSourceAppName = intentExtra.getString("requestSourceAppName");
			requestCode = intentExtra.getString("requestCode");
			token = intentExtra.getString("token");
			verificationCode = intentExtra.getString("verificationCode");
			directPush = intentExtra.getBoolean("directPush");
			return this;
		}
		
		/**
		 * Absent keys leave origin and requestType null, the text fields empty and directPush
		 * false. A JSONException stops the reads at that field, earlier fields keep their values,
		 * and the builder is still returned.
		 */
		public Builder fromJSONObject( JSONObject objeto ){
			try {
				origin = ( objeto.has("origin") ) ? RequestOrigin.fromName ( objeto.getString("origin") ) : null;
				requestType = ( objeto.has("requestType") ) ? RequestType.fromCode ( objeto.getString("requestType") ) : null;
				requestSourceAppName = ( objeto.has("requestSourceAppName") ) ? objeto.getString("requestSourceAppName") : "";
				requestCode = ( objeto.has("requestCode") ) ? objeto.getString("requestCode")  : "";
				token = ( objeto.has("token") ) ? objeto.getString("token") : "";
				verificationCode  = ( objeto.has("verificationCode") ) ? objeto.getString("verificationCode") : "";
				directPush = ( objeto.has("directPush")) ? objeto.getBoolean("directPush") : false;
			} catch (JSONException e) {
			}
			return this;
		}
		
		/**
		 * The token string goes into requestCode, not token, and the request is fixed as an RSA
		 * signature. Other fields keep what earlier calls set, or null if nothing set them.
		 */
		public Builder fromToken(String token){
			this.requestCode = token;
			this.origin = RequestOrigin.RSA;
			this.requestType = RequestType.SIGNATURE;
			return this;
		}
		
		public RequestID build() {
			return new RequestID(origin, requestType, requestSourceAppName, requestCode, token, verificationCode, directPush);
		}
	}
	
	/**
	 * Throws NullPointerException if origin or requestType is null, for example after
	 * fromJSONObject with those keys absent.
	 */
	void toBundle(Bundle intentExtra) {
		intentExtra.putString("origin", origin.getOriginName());
		intentExtra.putString("requestType", requestType.getCode());
		intentExtra.putString("requestSourceAppName", requestSourceAppName);
		intentExtra.putString("requestCode", requestCode);
		intentExtra.putString("token", token);
		intentExtra.putString("verificationCode", verificationCode);
		intentExtra.putBoolean("directPush", directPush);
	}
	
	@NonNull
	public String getDigestUrl(@NonNull String baseUrl )  {
		// A slash is added only when baseUrl lacks one, so "api" and "api/" both give
		// "api/signature/digest" for a PLUGIN signature. A SESSION request gives
		// "api/session/payload" and a DIRECT request gives "api/desktop/digest".
		return baseUrl + (baseUrl.endsWith("/")? "" : "/") + origin.getDigestSubUrl(requestType);
	}

	@NonNull
	public String getDoneUrl(@NonNull String baseUrl )  {
		// The segment before "done" follows the same rules as the digest URL, so a DESKTOP request
		// of any type gives "api/desktop/done".
		return baseUrl + (baseUrl.endsWith("/")? "" : "/") + origin.getDoneSubUrl(requestType);
	}
	
	public RequestOrigin getOrigin() {
		return origin;
	}

	public String getRequestCode() {
		return requestCode;
	}

	private RequestID(RequestOrigin origin, RequestType requestType,
                      String requestSourceAppName, String requestCode, String token, String verificationCode, boolean directPush) {
		this.origin = origin;
		this.requestType = requestType;
		this.requestSourceAppName = requestSourceAppName;
		this.requestCode = requestCode;
		this.token = token;
		this.verificationCode = verificationCode;
		this.directPush = directPush;
	}

	public String getRequestSourceAppName() {
		return requestSourceAppName;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public String getToken() {
		return token;
	}

	public String getVerificationCode() {
		return verificationCode;
	}
	
	public String getVerificationCodeForOrigin() {
		// Desktop and direct requests report an empty code. Other origins return the stored value,
		// which may be null.
		return origin == RequestOrigin.DESKTOP || origin == RequestOrigin.DIRECT ?  "" : verificationCode;
	}

	/**
	 * The type picks the title string and the origin picks the message template. A null type or
	 * origin throws NullPointerException at the switch, and RSA shares the plugin template.
	 */
	public String getWarningMessageString( Context context ) {
		int id;
		switch ( this.requestType ) {
			case SIGNATURE:
				id = R.string.title_signature;
				break;
			case AUTHENTICATION:
				id = R.string.title_authentication;
				break;
			case AUTHORIZATION:
				id = R.string.title_authentication;
				break;
			// Reached only by a constant not listed in these cases.
			default : throw new RuntimeException("tipo de push desconhecido");
		}
		String tipo = context.getString( id );
		switch ( this.origin ) {
			case PLUGIN:
				id = R.string.request_plugin_warning;
				break;
			case SESSION:
				id = R.string.request_session_open;
				break;
			case DESKTOP:
				id = R.string.request_desktop_warning;
				break;
            case DIRECT:
                id = R.string.request_direct_warning;
                break;
			case RSA:
				id = R.string.request_plugin_warning;
				break;
			default : throw new RuntimeException("origem de push desconhecida");
		}
		// The template's first placeholder gets the source app name and its second gets the
		// lowercased type title.
		return String.format( context.getString( id ), this.requestSourceAppName, tipo.toLowerCase() );
	}

	public boolean isDirectPush() {
		return directPush;
	}
}
