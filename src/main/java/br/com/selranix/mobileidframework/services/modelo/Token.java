/*
 * Holds the fields of a token whose payload arrives as Base64-encoded JSON, along with that raw
 * Base64 payload and a sign counter. generateToken decodes the first content entry of a
 * PayloadToken and maps it with Jackson, ignoring unknown properties. saveToken and loadToken
 * store the whole object with Java serialization in "token.bin" under a given directory, and
 * eraseToken deletes that file. getUnsignedToken rebuilds a header-dot-payload string from the
 * fixed header, and isValid compares exp with the current time.
 */
package br.com.selranix.mobileidframework.services.modelo;

import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Token implements Serializable{
	
	
	/**
	 * Keeps the stream ID of token.bin stable. Changing it makes loadToken fail on files already
	 * written, so it returns null.
	 */
	private static final long serialVersionUID = -3556197249483090959L;

	private String exp;
    private String serialNumber;
    private String identityCode;
    private String identityType;
    private String issuer;
    private String session;
    private String base64PayLoad;
    private String deviceCode;
    private String signedToken;
    private String systemId;
    private int countSign = 0;
    /**
     * Base64-encoded on each getUnsignedToken call to form the first segment before the dot.
     */
    private final String HEADER_PAYLOAD = "{\"alg\":\"RSA\",\"typ\":\"JWT\"}";

    public static void eraseToken(String context){
        File file;
        file = new File(context + "/" + "token.bin");

        if(file.exists()){
            file.delete();
        }
    }

    public static Token generateToken(PayloadToken payloadToken){
    	// Flag 0 is Base64.DEFAULT. Only the first content entry is used, and an empty list throws
    	// IndexOutOfBoundsException here, before the try.
    	byte[] decoded = Base64.decode(payloadToken.getContentArray().get(0).getContent(),0);
		String decodedBase64 = new String(decoded);

		final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Token token = new Token();
		// If Jackson fails, the blank Token created above is returned with every field null and
		// countSign at 0.
		try {
			token = mapper.readValue(decodedBase64, Token.class);

            // The payload is kept in its Base64 form so getUnsignedToken can append it unchanged.
            token.setBase64PayLoad(payloadToken.getContentArray().get(0).getContent());
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return token;
    }


    /**
     * Returns null when the file is absent or any read or cast fails. It takes a directory File,
     * while saveToken and eraseToken take a path string.
     */
    public static Token loadToken(File context) {
        Token token = null;
        File file;
        try {
            file = new File(context, "token.bin");

            if(file.exists()) {
                try (FileInputStream fileIn = new FileInputStream(file);
                     ObjectInputStream in = new ObjectInputStream(fileIn)) {
                    token = (Token) in.readObject();
                }
            }
        }catch(Exception i) {
            i.printStackTrace();
        }

        return token;
    }

    /**
     * Replaces any existing token.bin. Failures are only printed, so the caller gets no signal.
     */
    public static void saveToken(String context, Token token){

        try (FileOutputStream fileOutputStream = new FileOutputStream(context + "/token.bin");
             ObjectOutputStream out = new ObjectOutputStream(fileOutputStream)) {
            out.writeObject(token);
            out.flush();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

	public String getBase64PayLoad() {
		return base64PayLoad;
	}

    public int getCountSign() {
        return countSign;
    }


	public String getDeviceCode() {
		return deviceCode;
	}
	
	public String getExp() {
		return exp;
	}
	
	public String getIdentityCode() {
		return identityCode;
	}
	
	public String getIdentityType() {
		return identityType;
	}
	
	public String getIssuer() {
		return issuer;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public String getSession() {
		return session;
	}
	
	public String getSignedToken() {
		return signedToken;
	}
	
	public String getSystemId() {
		return systemId;
	}

    public String getUnsignedToken(){

        // Base64.DEFAULT ends its output with a newline, and the replace below strips it along
        // with any newlines in the stored payload, so the result is "header.payload" on a single
        // line.
        String token = Base64.encodeToString(HEADER_PAYLOAD.getBytes(), Base64.DEFAULT) + ".";

        token += this.base64PayLoad;

        return token.replace("\n","");
    }

    public boolean isValid() {
        try {
            // The pattern needs milliseconds and an RFC 822 numeric offset such as -0300. A null
            // or unparsable exp gives false, and because before is strict, a token at its exact
            // expiry instant is invalid.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
            Date experation = sdf.parse(this.exp);
            Date now = new Date();
            return now.before(experation);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setBase64PayLoad(String base64PayLoad) {
		this.base64PayLoad = base64PayLoad;
	}

    public void setCountSign(int countSign) {
        this.countSign = countSign;
    }
	
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
	
	public void setExp(String exp) {
		this.exp = exp;
	}
	
	public void setIdentityCode(String identityCode) {
		this.identityCode = identityCode;
	}
	
	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}
	
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public void setSession(String session) {
		this.session = session;
	}
	
	public void setSignedToken(String signedToken) {
		this.signedToken = signedToken;
	}
	
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
