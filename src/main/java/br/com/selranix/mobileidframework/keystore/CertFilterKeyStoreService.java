/*
 * Gives keystore services two filters over whatever getCertificates returns: one by serial number
 * and one by the identity stored in each certificate's metadata. Subclasses supply the certificate
 * list, and through getContext they supply the Android context that the metadata lookup needs.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;

import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.services.modelo.CertificateID;
import br.com.selranix.mobileidframework.services.modelo.Identity;
import br.com.selranix.mobileidframework.services.modelo.Metadata;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

abstract class CertFilterKeyStoreService implements IKeyStoreService {

    @Override
    public List<CSCertificate> getCertificatesFilteredBy(CertificateID certificadoID) {
        List<CSCertificate> certificadosFiltrados = new ArrayList<>();
        BigInteger serialNumber;
        List<CSCertificate> todosOsCertificados = getCertificates();
        for (CSCertificate cSCertificate : todosOsCertificados) {
            serialNumber = cSCertificate.getSerialNumber();

            // The wanted serial is read as hex, so leading zeros and letter case do not matter:
            // "0ABC" and "abc" both equal 2748. It is parsed again for each certificate, and a
            // non-hex value throws NumberFormatException once any certificate is examined.
            BigInteger big = new BigInteger(certificadoID.getSerialNumber(), 16);
            if (big.equals(serialNumber)) {
                certificadosFiltrados.add(cSCertificate);
            }
        }
        return certificadosFiltrados;
    }

    @Override
    public List<CSCertificate> getCertificatesFilteredBy(Identity identity) {
        Metadata metadata;
        List<CSCertificate> certificadosFiltrados = new ArrayList<>();
        List<CSCertificate> todosOsCertificados = getCertificates();

        for (CSCertificate cSCertificate : todosOsCertificados) {
            metadata = new MetadataServices(getContext()).getMetadataForCertificate(cSCertificate.getCert());
            // Certificates without metadata cannot match. Identity code and type must both match,
            // ignoring case.
            if (metadata == null) {
                continue;
            }
            if (metadata.getIdentityCode().equalsIgnoreCase(identity.getCode()) && metadata.getIdentityType().equalsIgnoreCase(identity.getType())) {
                certificadosFiltrados.add(cSCertificate);
            }
        }
        return certificadosFiltrados;
    }

    abstract Context getContext();
}
