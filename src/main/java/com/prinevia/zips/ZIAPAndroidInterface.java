/*
 * Crypto and encoding helpers: AES-CBC with keys derived either by an EVP_BytesToKey routine
 * (aes_encrypt, aes_decrypt) or from the SHA-256 hex string of a password (encrypt, decrypt), a
 * base64 codec used by the latter pair, and SHA-256, MD5 and CRC16 digests of buffers and files.
 * encrypt outputs base64 of IV followed by ciphertext, and decrypt splits exactly that layout.
 * Except EVP_BytesToKey and the package-private base64_decode, the methods catch their own
 * exceptions, log them and return null, an empty string or a digest object left unfilled instead
 * of throwing.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZIAPAndroidInterface {

   
	/**
	 * Holds the algorithm names handed to MessageDigest.getInstance; SHA resolves to SHA-1, whose
	 * digest is 20 bytes.
	 */
	public enum EVP_TYPE {
		EVP_MD5("MD5"),
		EVP_SHA("SHA");

		private final String _name;
		EVP_TYPE(String tpe) {
			_name = tpe;
		}
		String getName() {
			return _name;
		}
	}
  
    public static final String LOG_TAG = ZIAPAndroidInterface.class.getSimpleName();
    
    private static final int CC_MD5_BLOCK_BYTES         = 64;
    private static final int CC_SHA1_BLOCK_BYTES        = 64;

    public static ZIAPAndroidInterface local; 
    
    /**
     * Chunk size for streaming file reads in getFileHashChars.
     */
    final static int bufLen = 8192;

    /**
     * With a 32-byte key and a 16-byte IV, aes_encrypt and aes_decrypt run AES-256 with a full CBC
     * block as IV.
     */
    private static int EVP_KEY_LENGTH    = 32;

    private static int  EVP_IV_LENGTH     = 16;
    
    /**
     * Matches the 8 salt bytes that EVP_BytesToKey reads.
     */
    public static final int ZSALT_LEN = 8;
    
    /**
     * Used both as the IV size and as the AES key size in sha256, so encrypt and decrypt run
     * AES-128.
     */
    private static int IV_LENGTH  = 16; 
    
    private static int SHA256_DIGEST_LENGTH = 32; 

    
   // Derives key and IV bytes from the password and an optional 8-byte salt.
   public static int EVP_BytesToKey(EVP_TYPE type, int keyLen, int ivLen, byte[] ZSalt, byte[] zPwd, int zPwdLen,
                                    int iterCount, byte[] keyChar, byte[] ivChar) throws NoSuchAlgorithmException
  {
    	// Each round hashes the previous digest (from round two on), the password and the salt,
    	// then rehashes iterCount-1 times; digest bytes fill the key first and then the IV until
    	// both counts reach zero. With SHA-1 (20 bytes), keyLen 32 and ivLen 16: round one gives
    	// key bytes 0-19, round two key bytes 20-31 and IV bytes 0-7, round three IV bytes 8-15.
    	int nkey = keyLen;
    	int niv = ivLen;
    	int aoff;

    	// Sized only as a placeholder; it is replaced by the first mdc.digest() result before it
    	// is ever read.
    	byte[] digest = new byte[getMDBlockSize(type)];
    	
    	int boff = 0;

      	// An empty password returns at once and leaves keyChar and ivChar untouched.
      	if (zPwd.length == 0)
    		return keyLen;
    	
       	aoff = 0;

    	int bufidx;
    	MessageDigest mdc = MessageDigest.getInstance(type.getName());
    	int mds=0;
    	for(int loopidx=0;;loopidx++) {
    		if(loopidx > 0) {
    			// mdc.digest() already reset the engine, so feeding the prior digest here starts
    			// the next round's input.
    			mdc.update(digest, 0, mds);
    		}
    		mdc.update(zPwd, 0, zPwdLen);
    		// Exactly 8 salt bytes are hashed, so a non-null salt must hold at least 8 bytes or
    		// update throws.
    		if(ZSalt != null)
    			mdc.update(ZSalt, 0, 8);

    		digest = mdc.digest();
    		mds = mdc.getDigestLength();
     	
    		// An iterCount of 1 or less skips rehashing.
    		for(int count = 1; count < iterCount; count++) {
    			mdc.reset();
     			mdc.update(digest,0,mds);
    			digest = mdc.digest();
        		mds = mdc.getDigestLength(); 			
    		}
    		    

    		// bufidx is the read position in this round's digest, shared by the key and IV loops,
    		// so the IV continues where the key stopped.
    		bufidx = 0;
    		if(nkey > 0) {
    			for(; nkey != 0; nkey--,bufidx++) {
	    			if(bufidx == mds)
	    				break;
					if(keyChar.length > 0){
						keyChar[boff] = digest[bufidx];
						boff++;
					}
    			}
    		}  
    		// When the key consumed the whole digest, IV filling waits for the next round.
    		if(niv > 0 && bufidx != mds) {
    			for (; niv != 0; niv--,bufidx++) {
	    			if(bufidx == mds)
	    				break;
					if(ivChar.length > 0){
						ivChar[aoff] = digest[bufidx];
						aoff++;
					}
    			}
    		}
    		if(nkey == 0 && niv == 0)
    			break;
    	}
  
 	// Returns keyLen, not a count of bytes produced.
 	return keyLen;
  }

   /**
    * Both supported types report 64, the block size of MD5 and SHA-1; the value only sizes the
    * placeholder array in EVP_BytesToKey.
    */
   static private int getMDBlockSize(EVP_TYPE type){

	   int blkSize = 0;

		switch (type) {
			case EVP_MD5:
			case EVP_SHA:
				blkSize = CC_MD5_BLOCK_BYTES;
				break;
			default:
				ZLog.e(LOG_TAG, "Unknow type: " + type );
		}
	   
	   return blkSize;
   
   }


	 /**
	  * Derives a 32-byte key and a 16-byte IV from password and salt with SHA-1 over 5 iterations,
	  * then AES-CBC decrypts the first len bytes of bytes; returns null when derivation or
	  * decryption throws, for example on bad padding.
	  */
	 public static byte []  aes_decrypt(byte[] zpwd, int zpwdlen, byte[] salt, byte[] bytes, int len) {

	    byte[] decryptedBytes = null;

		byte[] key  = new byte[EVP_KEY_LENGTH];
		byte[] iv  = new byte[EVP_IV_LENGTH];

		ZLog.d(LOG_TAG, "aes_decrypt: len=" + len);

		try {
			
			EVP_BytesToKey(EVP_TYPE.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH, salt, zpwd, zpwdlen,
					                                    5, key, iv);

			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

			// Create cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

			// decrypt!
			decryptedBytes = cipher.doFinal(bytes, 0, len);

		}catch(Exception exception){
			ZLog.e(LOG_TAG,"Exception occurred: "+exception);
			exception.printStackTrace();
		}
		ZLog.d(LOG_TAG, "aes_decrypt: decryptedBytes=" + decryptedBytes + ", len=" + (decryptedBytes != null ? decryptedBytes.length : 0));
		return decryptedBytes;

	 }
	 
	 
	 /**
	  * Uses the same derivation as aes_decrypt, so matching password and salt round-trip; with
	  * PKCS5 padding the output is len rounded up to the next multiple of 16, e.g. 20 bytes give
	  * 32 and 16 bytes also give 32.
	  */
	 public static byte []  aes_encrypt(byte[] zpwd, int zpwdlen, byte[] salt, byte[] bytes, int len) {
		 
	     byte[] encryptedBytes = null;
	     
	 	 byte[] key  = new byte[EVP_KEY_LENGTH];
		 byte[]  iv  = new byte[EVP_IV_LENGTH];

		 ZLog.d(LOG_TAG,"aes_encrypt: len=" + len);
		 
	 	 try {

			 EVP_BytesToKey(EVP_TYPE.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH, salt, zpwd, zpwdlen,
					 5, key, iv);

			 SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

			 // Create cipher
			 Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			 
			 cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
		 
			// encrypt!
			 encryptedBytes = cipher.doFinal(bytes, 0, len);

			}catch(Exception exception){
				ZLog.e(LOG_TAG,"Exception occurred: "+exception);
				exception.printStackTrace();
			}
			ZLog.d(LOG_TAG, "aes_encrypt: encryptedBytes=" + encryptedBytes + ", len=" + (encryptedBytes != null ? encryptedBytes.length : 0));
			return encryptedBytes;
	  }
	 
	//// BASE 64 AREA ----------------------------------------------------------------------------------
	
	static String base64_chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Decodes up to the first '=' or non-base64 character; each 4 characters give 3 bytes and a
	 * tail of n characters gives n-1 bytes, e.g. 3 characters followed by '=' yield 2 bytes.
	 */
	static byte [] base64_decode(String encoded_string) throws IOException{

		int in_len = encoded_string.length();
		int i = 0;
		int j = 0;
		int in_ = 0;
		byte [] char_array_4 = new byte[4];
		byte [] char_array_3 = new byte[3];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		while (in_len-- > 0 &&  ( encoded_string.charAt(in_)!= '=') && is_base64((byte)encoded_string.charAt(in_)) ) {
			char_array_4[i++] = (byte)encoded_string.charAt(in_); in_++;
			if (i ==4) {
				for (i = 0; i <4; i++)
					char_array_4[i] = (byte)base64_chars.indexOf(char_array_4[i]);

				char_array_3[0] = (byte) ( (char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
				char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
				char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

				for (i = 0; (i < 3); i++){
					stream.write(char_array_3[i]);
				}
				i = 0;
			}
		}

		// Zero-filled slots only feed output bytes that are never written, since the write loop
		// stops before i-1.
		if (i!=0) {
			for (j = i; j <4; j++){
				char_array_4[j] = 0;
			}

			for (j = 0; j <4; j++){
				char_array_4[j] = (byte)base64_chars.indexOf(char_array_4[j]);
			}

			char_array_3[0] = (byte) ( (char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
			char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
			char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

			for (j = 0; (j < i - 1); j++){
				stream.write(char_array_3[j]);
			}
		}
		
		stream.close();
		
		return stream.toByteArray();
	}

	 /**
	  * Encodes the first buf_len bytes of buf; each 3 bytes become 4 characters, and a 1- or
	  * 2-byte tail becomes 2 or 3 characters padded with '=' to 4, e.g. 5 bytes give 8 characters
	  * ending in one '='.
	  */
	 static String base64_encode(byte[] buf, int buf_len){
		 
		StringBuilder ret = new StringBuilder(); 
		int i = 0;
		int j = 0;
		int in_ = 0;
		byte[] char_array_3 = new byte[3];
		byte[] char_array_4 = new byte[4];
	 
		while (buf_len-- > 0) {
		char_array_3[i++] = buf[in_]; in_++;

		if (i == 3) {
			char_array_4[0] = (byte)((char_array_3[0] & 0xfc) >> 2);
			char_array_4[1] = (byte)(((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
			char_array_4[2] = (byte)(((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
			char_array_4[3] = (byte)(char_array_3[2] & 0x3f);
		 
			for(i = 0; (i <4) ; i++){
				// The masks and shifts keep each value within 0-63, so it indexes base64_chars
				// directly.
				ret.append(base64_chars.charAt(char_array_4[i]));
			}
		
			i = 0;
			}
		}
		
		  if (i != 0) {
			    for(j = i; j < 3; j++){
		    		char_array_3[j] = 0;
		    	}

		    	char_array_4[0] = (byte)((char_array_3[0] & 0xfc) >> 2);
		    	char_array_4[1] = (byte)(((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
		    	char_array_4[2] = (byte)(((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
		    	char_array_4[3] = (byte)(char_array_3[2] & 0x3f);

		    	for (j = 0; (j < i + 1); j++){
		    		ret.append(base64_chars.charAt(char_array_4[j]));
		    	}
		    	  while((i++ < 3))
		    		  ret.append('=');
		  }
	 	return ret.toString();
	 }

	 /**
	  * Character.isDigit and isLetter receive the byte widened to an int code point; a negative
	  * byte matches neither.
	  */
	 static boolean is_base64(byte c){
	    return (Character.isDigit(c) || Character.isLetter(c) || (c == '+') || (c == '/'));
	 }
	
	
	// AES-decrypts a base64 message whose first bytes are the IV.

	public static byte[] decrypt(byte[] message, String zPwd) {
		
		// Expects message to be the bytes of base64 text; the key comes from sha256(zPwd) just as
		// in encrypt, and null is returned if decoding or decryption throws.
		ZLog.d(LOG_TAG,"decrypt: data="+message);

		byte[] decrypted = null;

		try {

			// decode the base64 text

			byte[] decoded = base64_decode(new String(message,0,message.length));

			// get key from zPwd

			byte[] keyBytes = sha256(zPwd);

			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

			// Create cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is bytes 0-15 of the decoded data, and the ciphertext is everything from
			// offset 16 on.
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(decoded,0,IV_LENGTH));

			// decrypt

			decrypted = cipher.doFinal(Arrays.copyOfRange(decoded, IV_LENGTH, decoded.length));

		}catch(Exception exception){
			ZLog.e(LOG_TAG,"Exception occurred: "+exception);
			exception.printStackTrace();
		}
		
    	return decrypted;
	}


	
	/**
	 * Returns the empty string when any step throws.
	 */
	public static String encrypt(byte[] message, String zPwd) {
		
		ZLog.d(LOG_TAG,"crypt");

		String encryptedString = "";

		try {

			byte[] keyBytes = sha256(zPwd);

			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

			// Create cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// generate random iv
			int len = cipher.getBlockSize();
			// The AES block size is 16, so this fresh random IV has the IV_LENGTH that getZBytes
			// writes and decrypt reads.
			byte[] dataBytes = new byte[len];

			SecureRandom nonce = new SecureRandom();
			nonce.nextBytes(dataBytes);

			IvParameterSpec ivParams = new IvParameterSpec(dataBytes);

			// Initialize with cbc initializer vector
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParams);

			// encrypt
			byte[] doing = cipher.doFinal(message);

			byte[] encryptedBytes = getZBytes(ivParams.getIV(), doing);
			ZLog.d(LOG_TAG, "crypt: got encrypted bytes");

			// encode in base 64 as a string
			encryptedString = base64_encode(encryptedBytes, encryptedBytes.length);
			ZLog.d(LOG_TAG, "crypt: got base64 bytes");

		}catch(Exception exception){
			ZLog.e(LOG_TAG,"Exception occurred: "+exception);
			exception.printStackTrace();
		}

		return encryptedString;
	}


	/**
	 * Writes exactly IV_LENGTH bytes of the IV and then all ciphertext bytes; decrypt splits at
	 * the same offset.
	 */
	private static byte[] getZBytes(byte[] ivBytes, byte[] bytes) {
			// Want to have its ivBytes + bytes
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		stream.write(ivBytes, 0, IV_LENGTH);  // iv bytes
		stream.write(bytes, 0, bytes.length); // encryptedBytes
		
		return stream.toByteArray();
	}
	
  // returns SHA256 digest
	
	
   public static String getSHA256Hash(byte[] buffer, int len) {
	   
	   // Hashes the first len bytes of buffer and returns 64 lowercase hex characters, or an empty
	   // string if hashing throws.
	   String digestString = "";
	   
	   try {
   		ZLog.d(LOG_TAG,"getSHA256Hash="+len);

	   	MessageDigest digester = MessageDigest.getInstance("SHA256");
	
	   	digester.update(buffer, 0, len);
			
	   	byte[] digest = digester.digest();

	   	//convert the byte array into hex format 
	    
	   	StringBuilder stringBuffer = new StringBuilder();
	   	// %02x prints a negative byte as its unsigned value, so every byte gives two digits, e.g.
	   	// (byte)0xAB prints ab.
	   	for (int i = 0; i < SHA256_DIGEST_LENGTH ; i++) {
	   		stringBuffer.append(String.format("%02x", digest[i]));
	   	}

	   	digestString = stringBuffer.toString();
	   	

		}catch(Exception exception){
			ZLog.e(LOG_TAG,"Exception occurred: "+exception);
			exception.printStackTrace();
		}
		
	   return digestString;

	   }

	   /**
	    * Computes the same hash as getSHA256Hash but returns the raw 32 bytes, or null on failure.
	    */
	   public static byte [] getSHA256Chars(byte[] buffer, int len) {
		   
		   byte[] digest = null;
		   
		   try {
	   		ZLog.d(LOG_TAG,"getSHA256Chars="+len);

		   	MessageDigest digester = MessageDigest.getInstance("SHA256");
		
		   	digester.update(buffer, 0, len);
				
		   	digest = digester.digest();
		   	
		   } catch(Exception exception){
		    	ZLog.e(LOG_TAG,"getSHA256Chars: " +"Exception occurred: "+exception);
		    	exception.printStackTrace();
		   }
		   
		   return digest;
	   }
	
	/**
	 * The key is the first 16 bytes of the hex text of SHA-256(zPwd), not the raw digest, so the
	 * AES key is 16 bytes long.
	 */
	private static byte[] sha256(String zPwd) throws NoSuchAlgorithmException {

		MessageDigest digester = MessageDigest.getInstance("SHA-256");
		// getBytes uses the platform default charset, so non-ASCII passwords hash according to
		// that charset.
		digester.update(zPwd.getBytes());
		byte[] digest = digester.digest();

		// convert the byte array into hex format

		StringBuilder stringBuffer = new StringBuilder();
		for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) {
			stringBuffer.append(String.format("%02x", digest[i]));
		}
		String keyString = stringBuffer.toString();

		return Arrays.copyOfRange(keyString.getBytes(), 0, IV_LENGTH);
	}
    
	   /**
	    * Reads the whole file into one buffer sized by its length and returns the SHA-256 hex
	    * string; a missing file or any exception gives an empty string.
	    */
	   public static String getFileHash(String fileName) {
		   
		   String digestString = "";
		   try {
			   
			   File file = new File(fileName);
			   if (file.exists()) {

			   int len = (int)file.length();
			   
			   FileInputStream fileInputStream = new FileInputStream(fileName);
			   
			   byte[] buffer = new byte[len];
			   
			   try {
			   	fileInputStream.read(buffer, 0, len);
			   } finally {
			   	fileInputStream.close();
			   }
			   
			   MessageDigest digester = MessageDigest.getInstance("SHA256");
			   
			   digester.update(buffer, 0, len);
			   
			   byte[] digest = digester.digest();
			   
			   //convert the byte array into hex format 
			    
			   StringBuilder stringBuffer = new StringBuilder();
			   for (int i = 0; i < SHA256_DIGEST_LENGTH ; i++) {
			   stringBuffer.append(String.format("%02x", digest[i]));
			   }
			   
			   digestString = stringBuffer.toString();
			   
			   } else {
					ZLog.e(LOG_TAG,"getFileHash: file does not exist." + fileName);
				}
			   
		    } catch(Exception exception){
		    	ZLog.e(LOG_TAG,"Exception occurred: "+exception);
		    	exception.printStackTrace();
		    }
    
			return digestString;
	   
	   }

	   /**
	    * Streams the file in 8192-byte chunks and updates SHA-256, MD5 and a running CRC16
	    * together, so the file is never held whole in memory; a missing file or any exception
	    * leaves the returned object's fields unset by this method.
	    */
	   public static ZIAPFileDigest getFileHashChars(String fileName) {
		   
		   ZIAPFileDigest fileDigest = new ZIAPFileDigest();
		   
		  	try {
			   
			   int buflen = 0; // buffer length read
			   int totalLen = 0;
			   int crc16 = 0;
			   
			   File file = new File(fileName);
			   if (file.exists()) {

					// The size comes from file.length() before reading, not from the number of
					// bytes actually read.
					totalLen = (int)file.length();
			   
				   FileInputStream fileInputStream = new FileInputStream(fileName);
			   				   
				   byte[] buffer;
				   buffer = new byte[bufLen];
			   
				
				   MessageDigest digester = MessageDigest.getInstance("SHA256");
				   MessageDigest md5Digester = MessageDigest.getInstance("MD5");

				   while ((buflen = fileInputStream.read(buffer, 0, bufLen)) > 0) {
					   
					   digester.update(buffer, 0, buflen);
					   md5Digester.update(buffer, 0, buflen);
					   
					   // The previous CRC value is passed back in, so the checksum continues
					   // across chunks, starting from 0.
					   crc16 = zCRC16.crc16(buffer, buflen, crc16);
				   }
			   
				   fileInputStream.close();
			   
				   byte[] digest = digester.digest();
				   
				   byte[] md5Digest = md5Digester.digest();
				   
				   fileDigest._size = totalLen;
				   
				   fileDigest._digest = digest;
				   
				   fileDigest._md5Digest = md5Digest;
				   
				   fileDigest._crc16 = crc16;
				   
				   ZLog.d(LOG_TAG,"getFileHashChars: fileName=" + fileName + ", crc=" + fileDigest._crc16);
				   
			   } else {
				   ZLog.e(LOG_TAG,"getFileHashChars: file doex not exist." + fileName);
			   }
			   
		    } catch(Exception exception){
		    	ZLog.e(LOG_TAG,"getFileHashChars: Exception occurred: "+exception);
		    	exception.printStackTrace();
		    }
    
			return fileDigest;
	   
	   }


}
