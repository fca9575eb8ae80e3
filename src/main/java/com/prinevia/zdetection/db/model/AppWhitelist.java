package com.prinevia.zdetection.db.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * Package identity for an allowlist entry: uid, package name and a hex fingerprint of the
 * package's signing public key.
 */
public class AppWhitelist {
	public AppWhitelist() {

	}

	public AppWhitelist(Context context, String pkg) {
		packagename = pkg;

		try {
			PackageInfo packageInfo = null;
			PackageManager packageManager = context.getPackageManager();
			packageInfo = packageManager
					.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
			
			uid = packageInfo.applicationInfo.uid;
			
			// Only the first signer certificate is used, so other signers never change the stored
			// fingerprint.
			Signature packageSign = packageInfo.signatures[0];
			
			// Get public key
			ByteArrayInputStream istream = new ByteArrayInputStream(
					packageSign.toByteArray());
			
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X509");
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(istream);
			
			PublicKey key = cert.getPublicKey();
			String algo = key.getAlgorithm();
			
			// The public key is stored as a hex string. For RSA the MD5 hash of the
			// modulus is stored, for DSA the MD5 hash of Y; for any other algorithm
			// the encoded key itself is stored as hex.
			if (algo.equalsIgnoreCase("RSA")) {
				// BigInteger.toByteArray is two's complement, so a 2048-bit modulus with its top
				// bit set comes out as 257 bytes starting with 0x00; after the strip, 256
				// magnitude bytes are hashed.
				byte[] modulus = ((RSAPublicKey) key).getModulus().toByteArray();
				// there might be a leading zero sign byte, which keeps the BigInteger
				// positive. We exclude this byte before hashing.
                if(modulus[0]==(byte)0){
                    MessageDigest hasher = MessageDigest.getInstance("MD5");
                    byte[] bytesHashed = hasher.digest(Arrays.copyOfRange(modulus, 1, modulus.length));
                    signature = convertToHex(bytesHashed);
					ZLog.i("RSA public key extraction", "hash", signature);
                } else {
					MessageDigest hasher = MessageDigest.getInstance("MD5");
					byte[] bytesHashed = hasher.digest(modulus);
					signature = convertToHex(bytesHashed);
					ZLog.i("RSA public key extraction", "hash", signature);
				}
				
			} else if (algo.equalsIgnoreCase("DSA")) {
				byte[] y = ((DSAPublicKey) key).getY().toByteArray();
				// there may be a leading zero sign byte. We exclude this
                // byte before hashing.
                if(y[0]==(byte)0){
					MessageDigest hasher = MessageDigest.getInstance("MD5");
					byte[] bytesHashed = hasher.digest(Arrays.copyOfRange(y, 1, y.length));
					signature = convertToHex(bytesHashed);
					ZLog.i("DSA public key extraction", "hash", signature);
				}else {
					MessageDigest hasher = MessageDigest.getInstance("MD5");
					byte[] bytesHashed = hasher.digest(y);
					signature = convertToHex(bytesHashed);
					ZLog.i("DSA public key extraction", "hash", signature);
				}
			} else {
				ZLog.i("Unsupported algo on public key extraction", "algo", algo);
				// This fallback is not hashed, so its length depends on the encoded key rather
				// than being the 32-character MD5 hex of the RSA and DSA paths.
				signature = convertToHex(key.getEncoded());
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Lookup and certificate failures become unchecked, so the constructor never returns a
			// partly filled entry.
			throw new RuntimeException(e);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

    // Converts bytes array to hex string. Used for saving public key as a hex string.
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Masking keeps a negative byte such as -1 as "ff" instead of "ffffffff"; each byte
			// yields two characters, so a 16-byte MD5 gives 32.
			String x = Integer.toHexString(0xff & (data[i]));
			if(x.length()==1){
				// if x = "3" we update x as "03" to be able to have an string which starts with zero.
				buf.append("0");
			}
			buf.append(x);
		}
		return buf.toString();
	}

	public int uid;
	public String packagename;
	public String signature;

	public Long _id;
}
