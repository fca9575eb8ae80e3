package br.com.selranix.mobileidframework.keystore;

import android.content.Context;

import br.com.selranix.mobileidframework.services.modelo.CertificateID;
import br.com.selranix.mobileidframework.services.modelo.Identity;
import br.com.selranix.mobileidframework.services.modelo.Metadata;

import java.util.List;

public interface IKeyStoreService {

	List<CSCertificate> getCertificates(Context context, Metadata metadata, boolean filterExpiredCerts);

	List<CSCertificate> getCertificates();

	List<CSCertificate> getCertificatesFilteredBy(CertificateID certificateID);

	List<CSCertificate> getCertificatesFilteredBy(Identity identity);

	byte[] sign(byte[] data, String algorithm, CSCertificate certificate) throws CertificateNotFoundException;

	/**
	 * Cria Artefato para pedir a emissão de um certificado
	 * @param algoritmo
	 * @param keySize
	 * @return Artefato para pedir a emissão de um certificado
	 */
	IssuingArtifact createCSR(String algoritmo, int keySize);

	/**
	 * Cria Artefato para pedir a emissão de um certificado
	 * @param algoritmo
	 * @param keySize
	 * @return Artefato para pedir a emissão de um certificado
	 */
	IssuingArtifact createCSR(String algoritmo, int keySize, String subject, String san, String privateKeyPassword);
	
	void importRecentlyIssuedCertificate(CSCertificate csCertificate, IssuingArtifact issuingArtifact);

	ResultTestSignature verifySignature(CSCertificate certificado, IssuingArtifact issuingArtifact);

	void changePasswordTo(char[] newPassword);

	void remove(CSCertificate csCertificate);

	void importKeyStore(IPortableKeyStoreService portabeKeyStoreService) throws CertificateNotFoundException;

    void moveCertificateToNewRepository(String path, char[] password) throws Exception;

	void reset();
}
