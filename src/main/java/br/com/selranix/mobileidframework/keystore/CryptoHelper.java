package br.com.selranix.mobileidframework.keystore;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSEnvelopedGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.util.encoders.Base64;

/**
 * 
 * 
 * Auxilia em operações criptográficas.
 * 
 * 
 */
public class CryptoHelper {

	/**
	 *
	 * @param chavePrivadaEncoded chave privada codificada
	 * @param criptografada string codificada em base 64
	 * @return texto desencriptado
	 * 
	 */
	public static byte[] decrypt(String criptografada, String chavePrivadaEncoded) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		// Uses RSA with PKCS#1 v1.5 padding. The key string is the base64 of a PKCS#8 private key.
		return CryptoHelper.decrypt(criptografada, chavePrivadaEncoded, "RSA/ECB/PKCS1Padding");

	}

	/**
	 *
	 * @param chavePublicaEncoded chave publica codificada
	 * @param payload seu payload a ser encriptado
	 * @return texto criptografado
	 *
	 */
	public static String encrypt(byte[] payload, String chavePublicaEncoded) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		// The key string is the base64 of an X.509 SubjectPublicKeyInfo, the form
		// PublicKey.getEncoded() gives for RSA.
		byte[] base64PublicKey = Base64.decode(chavePublicaEncoded);

		// Encrypts a single RSA block, so the payload can be at most the key size in bytes minus
		// 11, for example 245 bytes for a 2048-bit key. Longer input fails in doFinal.
		return CryptoHelper.encrypt(payload, base64PublicKey, "RSA/ECB/PKCS1Padding");

	}
	
	/**
	 * Encripta o payload no formato CMS, com a chave publica do certificado passado como parametro
	 * <b>certBase64</b>.
	 * 
	 * @param certBase64
	 *            certificado codificado em base 64
	 * @param bytes
	 *            seu payload a ser encriptado
	 * @return texto criptografado em formato CMS
	 * 
	 */
	public static String encryptToCMSBase64(final String certBase64, byte[] bytes) throws Exception {
		// The certificate string is the base64 of the DER certificate, without PEM header lines.
		X509Certificate x509Certificate = getX509Certificate(certBase64);
		return encryptToCMSBase64(x509Certificate, bytes);
	}

	/**
	 *
	 * @param chavePrivadaEncoded chave privada codificada
	 * @param criptografada string codificada em base 64
	 * @param algorithm algoritmo de criptografia (ex: RSA/ECB/PKCS1Padding)
	 * 
	 * @return texto desencriptado
	 * 
	 */
	public static byte[] decrypt(String criptografada, String chavePrivadaEncoded, String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encrypted = Base64.decode(criptografada);
		byte[] base64PrivateKey = Base64.decode(chavePrivadaEncoded);
		return CryptoHelper.decrypt(encrypted, base64PrivateKey, algorithm);
	}

	/**
	 *
	 * @param chavePublica {@link PublicKey}
	 * @param payload seu payload a ser encriptado
	 * @return texto criptografado
	 * 
	 */
	public static String encrypt(byte[] payload, PublicKey chavePublica) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		return CryptoHelper.encrypt(payload, chavePublica, "RSA/ECB/PKCS1Padding");

	}
	
	/**
	 * Encripta o payload no formato CMS, com a chave publica do certificado passado como parametro
	 * <b>x509Certificate</b>.
	 * 
	 * @param x509Certificate
	 *            certificado do destinatario
	 * @param bytes
	 *            seu payload a ser encriptado
	 * @return texto criptografado em formato CMS
	 * 
	 */
	public static String encryptToCMSBase64(X509Certificate x509Certificate, byte[] bytes) throws Exception {

		try {

			CMSEnvelopedDataGenerator envGen = new CMSEnvelopedDataGenerator();

			final CMSProcessableByteArray data = new CMSProcessableByteArray(bytes);

			// The content key is wrapped with the recipient certificate's public key, and the
			// content itself is encrypted with AES-128-CBC, both through "SC". That provider must
			// be registered, or building or generating fails.
			envGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509Certificate)
					.setProvider("SC"));

			OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(
					CMSEnvelopedGenerator.AES128_CBC)).setProvider("SC").build();

			final CMSEnvelopedData ed = envGen.generate(data, encryptor);

			// The whole EnvelopedData is DER-encoded and then base64-encoded, which is the input
			// decryptCMSBase64 reads.
			byte[] encoded = ed.getEncoded();

			return new String(Base64.encode(encoded));

		} catch (Exception e) {
			// Any failure is printed here and thrown again as a plain Exception that carries only
			// the message. The original type and cause are not passed on.
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
	}

	/**
	 *
	 * @param privateKeyEncoded chave privada codificada
	 * @param encrypted dados criptografados
	 * @param algorithm algoritmo de cryptografia (ex: RSA/ECB/PKCS1Padding)
	 * @return texto desencriptado
	 */
	public static byte[] decrypt(byte[] encrypted, byte[] privateKeyEncoded, String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyEncoded);
		// KeyFactory is fixed to RSA whatever the algorithm string says, so only RSA private keys
		// are accepted.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		// Decrypts one block, so the ciphertext must be a single RSA block of the modulus length.
		return cipher.doFinal(encrypted);

	}

	/**
	 *
	 * @param chavePublica {@link PublicKey}
	 * @param payload seu payload a ser encriptado
	 * @param algorithm algoritmo de criptografia (ex: RSA/ECB/PKCS1Padding)
	 * 
	 * @return texto criptografado
	 * 
	 */
	public static String encrypt(byte[] payload, PublicKey chavePublica, String algorithm) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		// The key is re-encoded and parsed again, so any RSA PublicKey whose encoding is X.509
		// works.
		return CryptoHelper.encrypt(payload, chavePublica.getEncoded(), algorithm);

	}

	/**
	 *
	 * @param chavePublicaEncoded chave publica codificada
	 * @param decripted array de bytes nao codificados
	 * @param algorithm algoritmo de criptografia (ex: RSA/ECB/PKCS1Padding)
	 * @return texto criptografado
	 * 
	 */
	public static String encrypt(byte[] decripted, byte[] chavePublicaEncoded, String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(chavePublicaEncoded);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		byte[] encrypted = cipher.doFinal(decripted);

		// Returns the standard base64 of the ciphertext, the form the String decrypt overloads
		// take as input.
		return Base64.toBase64String(encrypted);

	}

	/**
	 * Descriptografa uma string codificada no formato CMS, usando a chave privada passada por parametro.
	 * 
	 * @param privateKey
	 *            uma chave privada para decifrar a string codificada no formato CMS
	 * @param cmsData
	 *            String codificada no formato CMS
	 * @return array de bytes decodificados do parametro cmsData
	 * @throws Exception
	 */
	public static byte[] decryptCMSBase64(PrivateKey privateKey, String cmsData) throws Exception {
		try {
			byte[] cmsBase64decode = Base64.decode(cmsData);

			CMSEnvelopedDataParser cmsEnvelopedDataParser = new CMSEnvelopedDataParser(new ByteArrayInputStream(
					cmsBase64decode));
			RecipientInformationStore recipientInfos = cmsEnvelopedDataParser.getRecipientInfos();
			final Collection<RecipientInformation> c = recipientInfos.getRecipients();

			byte[] bytes = null;

			// Exactly one recipient is required. Zero or several recipients both throw
			// IllegalStateException, which is then rewrapped below.
			if (c != null && c.size() == 1) {
				for (RecipientInformation recipient : c) {
					// The content key is unwrapped with the given private key through "SC".
					bytes = recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey).setProvider("SC"));
				}

			} else {
				throw new IllegalStateException("Multiple recipients found");
			}
			return bytes;
		} catch (Exception e) {
			// Rewrapping keeps only the message; the cause is dropped.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Retorna um objeto {@link X509Certificate} com base na string em base 64 passada por parametro
	 * 
	 * @throws Exception
	 */
	private static X509Certificate getX509Certificate(String certSourceString) throws Exception {
		try {
			byte[] base64DecodedByteArray = Base64.decode(certSourceString);

			return (X509Certificate) CertificateFactory
					.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(base64DecodedByteArray));

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
}
