package br.com.selranix.totp.lowlevel;

import br.com.selranix.totp.TOTPConfiguration;
import br.com.selranix.totp.TotpValue;
import br.com.selranix.totp.keystore.KeyStoreRequest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;

/**
 * Class responsible to calculate the current TOTP value.
 * 
 * 
 */
public class TOTPHelper {

	private KeyStoreRequest keyStoreRequest;
	private TOTPConfiguration totpConfiguration;

	/**
	 * Overridable time source. The counter is computed only from this value.
	 */
	protected long currentTimeMillis() {
		return new Date().getTime();
	}
	

	/**
	 * Constructor injection.
	 * 
	 * @param keyStoreRequest
	 * @param totpConfiguration
	 */
	public TOTPHelper(KeyStoreRequest keyStoreRequest, TOTPConfiguration totpConfiguration) {
		this.keyStoreRequest = keyStoreRequest;
		this.totpConfiguration = totpConfiguration;
	}

	/**
	 * The offset comes from the low 4 bits of the last byte (0..15), so offset+3 is at most 18 and
	 * stays inside the 20 bytes.
	 */
	private String dynamicTruncate(byte[] hmacResult) {
		// FOR NOW, WE ONLY SUPPORT 20-BYTES (SHA-1) RESULTS
		if (hmacResult.length != 20)
			throw new UnsupportedOperationException(
					"Atualmente, só se pode truncar hashes gerados por SHA-1");

		// Extract the value by actually doing the truncate.
		int offset = hmacResult[19] & 0xf;
		// The top bit is masked so bin_code is a non-negative 31-bit value.
		int bin_code = (hmacResult[offset] & 0x7f) << 24
				| (hmacResult[offset + 1] & 0xff) << 16
				| (hmacResult[offset + 2] & 0xff) << 8
				| (hmacResult[offset + 3] & 0xff);

		// this can be treated as number. But i have to insist it is a counter
		// so it will be saved as string
		int otpCounter = bin_code % (int) Math.pow(10, totpConfiguration.getDigits());

		// format it according to the digits needed.
		String formatString = "%0" + totpConfiguration.getDigits() + "d";
		// The digit count must be at most 9 for 10^digits to fit an int. The code is zero-padded:
		// 6 digits and 4567 give "004567".
		return String.format(formatString, otpCounter);
	}

	private TotpValue getCurrentCounterAndUsedTime() {
		TotpValue totpValue = new TotpValue();
		long timeInMillisSinceStart = currentTimeMillis(); // bring
																// time
		timeInMillisSinceStart -= totpConfiguration.getTimeToStartCounting();

		// how it works: 
		// [int]5 / 2 == [int]2 -> this is because then int value are always
		// rounded down to the least integer.
		// 3/4 == 0; 8/3 == 2; 0/3 == 0; 4/4 == 1; 5/4 == 1; 6/4 == 1; 8/4 == 2
		long timeMillisToStepBy = totpConfiguration.getSecondsToStepBy() * 1000;
		// Example: with a 30 s step and 95,000 ms elapsed, the counter is 3 and usedTime is 5,000
		// ms. Before the start time, elapsed is negative and the division truncates toward zero. A
		// step of 0 throws ArithmeticException.
		long counter = timeInMillisSinceStart / timeMillisToStepBy;

		// usedTime is the number of milliseconds already spent inside the current step.
		totpValue.setUsedTime(timeInMillisSinceStart % timeMillisToStepBy);

		// Do not change this one! The algorithm use this type to describe a
		// counter to the hmac sha-1 function
		ByteBuffer bb = ByteBuffer.allocate(8);
		// The HMAC message is the counter as 8 big-endian bytes, as the TOTP standard requires.
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putLong(counter);
		((Buffer) bb).flip();
		
		// array() returns the whole 8-byte backing array, so the flip has no effect on it.
		totpValue.setCurrentCounter(bb.array());

		return totpValue;

	}

	/**
	 * HmacSHA1 always yields 20 bytes, which dynamicTruncate requires.
	 */
	private byte[] hmac(Key key, byte[] message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			return mac.doFinal(message);
		} catch (InvalidKeyException e) {
			// If there wasnt an InvalidKey, we wont have come this far
			throw new RuntimeException("BUG", e);
		} catch (NoSuchAlgorithmException e) {
			// If there wasnt an invalid algorithm, we wont have come this far
			throw new RuntimeException("BUG", e);
		} catch (IllegalStateException e) {
			// If there wasnt an IllegalState, we wont have come this far
			throw new RuntimeException("BUG", e);
		}
	}

	public TotpValue generateNewTOTPAsTotpValue(String alias)
			throws UnrecoverableKeyException {
		TotpValue totpValue = getCurrentCounterAndUsedTime();
		// UnrecoverableKeyException from the key store propagates before any HMAC is computed.
		byte[] hash = hmac(keyStoreRequest.getSecretKey(alias),
				totpValue.getCurrentCounter());
		String truncate = dynamicTruncate(hash);
		totpValue.setTotpValue(truncate);
		return totpValue;
	}
	
	/**
	 * Aliases are converted with toString(). For keys stored by the initializer, these are the
	 * "<>"-joined strings.
	 */
	public List<String> listAllAlias(){
		List<String> list = new ArrayList<>();
		List<Object> listAllAliases = keyStoreRequest.listAllKeyIdentifications();
		for (Object object : listAllAliases) {
			list.add(object.toString());
		}
		return list;
	}

}
