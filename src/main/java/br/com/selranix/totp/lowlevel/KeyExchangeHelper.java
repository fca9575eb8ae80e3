/*
 * Performs Diffie-Hellman key agreement over a fixed group. generateKeys makes a pair,
 * bytesForPublicPart encodes its public key for the other side, and generateAgreedSecretKey parses
 * the peer's encoded key and runs KeyAgreement. It then shortens the raw secret with the injected
 * HKDFHelper. A missing DH provider becomes an unchecked UnsupportedOperationException, while bad
 * keys or encodings become TOTPException.
 */
package br.com.selranix.totp.lowlevel;

import br.com.selranix.totp.exceptions.TOTPException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;

/**
 * Encapsulates the complex part of the key exchange.
 * 
 * 
 */
public class KeyExchangeHelper {

	/**
	 * Its output is what generateAgreedSecretKey returns, so it sets the final key length.
	 */
	private HKDFHelper hkdfHelper;

	public KeyExchangeHelper(HKDFHelper hkdfHelper) {
		this.hkdfHelper = hkdfHelper;
	}

	private static final String ALGORITHM_KEY_EXCHANGE = "DH";

	/**
	 * Yields the raw shared secret, which is as long as the group modulus and is only used after
	 * HKDF.
	 */
	private byte[] generateLargeSecretKey(KeyPair keyPair, byte[] publicBytes)
			throws TOTPException {
		try {
			PublicKey parsedPublicPart = parsePublicPart(publicBytes);

			KeyAgreement ka = KeyAgreement.getInstance(ALGORITHM_KEY_EXCHANGE);
			// Starts the agreement with our private key, which must belong to the same pair whose
			// public part the peer received.
			ka.init(keyPair.getPrivate());

			// Do stage with public part sent by another side.
			ka.doPhase(parsedPublicPart, true);

			// doPhase was marked as the last phase, because a two-party exchange has only one
			// phase.
			return ka.generateSecret();
		} catch (InvalidKeyException e) {
			throw new TOTPException("Chave pública ou privada inválida.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException(
					"A configuração não suporta Diffie-Hellman. Contatar suporte.");
		}
	}

	private PublicKey parsePublicPart(byte[] publicBytes) throws TOTPException {
		try {
			KeyFactory kf = KeyFactory.getInstance(ALGORITHM_KEY_EXCHANGE);
			// The peer's bytes must be an X.509 encoding, which is the format getEncoded produces
			// in bytesForPublicPart.
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicBytes);
			return kf.generatePublic(x509KeySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException(
					"A configuração não suporta Diffie-Hellman. Contatar suporte.");
		} catch (InvalidKeySpecException e) {
			throw new TOTPException("Erro ao parsear a chave pública do outro lado");
		}
	}

	public byte[] bytesForPublicPart(KeyPair keyPair) {
		return keyPair.getPublic().getEncoded();
	}

	/**
	 * Example: with SpongycastleHKDFHelper the returned key is 20 bytes, whatever the size of the
	 * raw secret.
	 */
	public byte[] generateAgreedSecretKey(KeyPair keyPair,
			byte[] publicBytesCompatibleOther) throws TOTPException {
		byte[] largeKey = generateLargeSecretKey(keyPair,
				publicBytesCompatibleOther);
		return hkdfHelper.extractToSmallKey(largeKey);
	}

	public KeyPair generateKeys() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator
					.getInstance(ALGORITHM_KEY_EXCHANGE);
			// The group is hard-coded, so both sides must use this same p and g for their keys to
			// agree. Changing either value breaks agreement with keys made under the old group.
			BigInteger p = new BigInteger(
					"C199D1410687CAB5048657995C7490864871385EBA37027E6B9441E02E54ACD276"
							+ "CEC267619BB2E0330535EF6704064117C00D37043D14E1EBC0A5F03E7"
							+ "19A7BF2916CC6A4D27370AC5697A5F30561414A179C7FBF95D3D720C5"
							+ "34E1C6440128416C25C75917F1A413E4EEF48AE5A392A5FF705D733D0"
							+ "189F658C774D9C10E89A0C879795078ABAACEBE6F76712897A9EA8B91"
							+ "C5005C11242ACD57CBA465760B801C4A71509B76CC3010CFCC11FEC908"
							+ "99A019087AB760630E96C23810B2B80E4402A6D49591F31B2FE70F46F8"
							+ "5F9CF4C439E3D83B621C5FF49A47ADC011EE6F721C6711ADE8A9930DF6"
							+ "9F705D63C1FB346A52BE6B17169B7AD47B5DFD2F1F63", 16);
			BigInteger g = new BigInteger("02", 16);

			// Fixing the group means no parameter generation happens, so key creation needs only
			// these values.
			DHParameterSpec dhSpec = new DHParameterSpec(p, g);
			kpg.initialize(dhSpec);

			return kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException(
					"A configuração não suporta Diffie-Hellman. Contatar suporte.", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new UnsupportedOperationException(
					"A configuração não suporta Diffie-Hellman. Contatar suporte.", e);
		}

	}

	/**
	 * Rebuilds a pair from an X.509 public encoding and a PKCS#8 private encoding, the formats
	 * getEncoded gives for these keys.
	 */
	public KeyPair reconstructKeyPair(byte[] publicKey, byte[] privateKey) throws TOTPException {
		try {
			KeyFactory kf = KeyFactory.getInstance(ALGORITHM_KEY_EXCHANGE);
			PublicKey publicKeyReconstruct = kf.generatePublic(new X509EncodedKeySpec(publicKey));
		    PrivateKey privateKeyReconstruct = kf.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
			return new KeyPair(publicKeyReconstruct,privateKeyReconstruct);
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException(
					"A configuração não suporta Diffie-Hellman. Contatar suporte.");
		} catch (InvalidKeySpecException e) {
			throw new TOTPException("Erro ao parsear a os pares de chaves");
		}
	}

}
