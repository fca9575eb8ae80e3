/*
 * Derives a short key from the raw secret with HKDF over SHA-1, using the salt given to the
 * constructor and no info parameter.
 */
package br.com.selranix.totp.lowlevel;

import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.params.HKDFParameters;

/**
 * Implementation of HKDF using SpongyCastle.
 * 
 * 
 */
public class SpongycastleHKDFHelper implements HKDFHelper {

	private byte[] salt;

	public SpongycastleHKDFHelper(byte[] salt) {
		this.salt = salt;
	}

	@Override
	public byte[] extractToSmallKey(byte[] keyBuffer) {
		Digest mHash = new SHA1Digest();
		HKDFBytesGenerator hkdfBytesGenerator = new HKDFBytesGenerator(mHash);
		HKDFParameters params = new HKDFParameters(keyBuffer, salt, null);

		hkdfBytesGenerator.init(params);

		// The output length is the SHA-1 digest size, 20 bytes, regardless of the input length.
		byte[] resultKey = new byte[mHash.getDigestSize()];
		hkdfBytesGenerator.generateBytes(resultKey, 0, mHash.getDigestSize());
		return resultKey;
	}

}
