/*
 * Presents the legacy Android keystore service and the internal keystore service as one store.
 * Listing, removal, reset and password change span both stores, with legacy certificates listed
 * first, while imports, CSRs and signature checks go only to the internal store.
 * moveCertificateToNewRepository migrates certificates from the legacy store into the internal one
 * through their .pfx files, and sign prefers the internal store and falls back to the legacy one.
 * Certificates are matched across stores through CSCertificate.equals, which compares only the
 * wrapped X509 certificate.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;
import android.util.Log;

import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.utils.CertificateFileFilter;
import br.com.selranix.mobileidframework.utils.CertificateTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class CompositeKeyStoreService extends CertFilterKeyStoreService implements IKeyStoreService {

    private AndroidKeyStoreService legacyKss;

    private InternalKeyStoreService nouveauKss;

    private Context context;


    /**
     * Both stores are opened with the same user password. An IOException from the internal store
     * is reported as InvalidPasswordException, so construction fails as a whole.
     */
    CompositeKeyStoreService(Context context, char[] senhaUsuario, byte[] applicationKey, String projectNumber) {
        this.context = context;
        legacyKss = new AndroidKeyStoreService(context, senhaUsuario, projectNumber);
        try {
            nouveauKss = new InternalKeyStoreService(context, senhaUsuario, applicationKey);
        } catch (IOException e) {
            e.printStackTrace();
            throw new InvalidPasswordException("wrong password");
        }
    }

    @Override
    public void changePasswordTo(char[] newPassword) {
        // The stores are changed in turn; if the legacy call throws, the internal store keeps its
        // old password.
        legacyKss.changePasswordTo(newPassword);
        nouveauKss.changePasswordTo(newPassword);
    }

    @Override
    public void importKeyStore(IPortableKeyStoreService portableKeyStoreService) throws CertificateNotFoundException {
        nouveauKss.importKeyStore(portableKeyStoreService);
    }

    @Override
    public void importRecentlyIssuedCertificate(CSCertificate cert, IssuingArtifact issuingArtifact) {
        nouveauKss.importRecentlyIssuedCertificate(cert, issuingArtifact);
    }

    @Override
    Context getContext() {
        return context;
    }

    @Override
    public void moveCertificateToNewRepository(String path, char[] pass) {

        File pfx = new File(path);
        // listFiles returns null when the path cannot be listed as a directory, and in that case
        // nothing is moved.
        File[] pfxs = pfx.listFiles(new CertificateFileFilter(new String[]{"pfx"}));
        PortableKeyStoreService pks;
        if (pfxs != null) {
            for (File file : pfxs) {
                try {
                    pks = new PortableKeyStoreService(file, pass);

                    // Only the first certificate of each file decides whether that file is
                    // migrated.
                    CSCertificate certificadoPFX = pks.getCertificates().get(0);

                    // A certificate moves only if it is in the legacy store and not yet in the
                    // internal one. The whole file is imported before the legacy copy is removed,
                    // so a failed import leaves the legacy copy in place. Failures are printed,
                    // and the loop goes on to the next file.
                    if (legacyKss.getCertificates().contains(certificadoPFX) && !nouveauKss.getCertificates().contains(certificadoPFX)) {
                        Log.d(":::Cert Enc", "Certificado ->" + certificadoPFX.getCommonName() + " - " + certificadoPFX.getThumbPrint() + " encontrado");
                        nouveauKss.importKeyStore(pks);
                        legacyKss.remove(certificadoPFX);
                    }

                } catch (KeyStoreException | CertificateNotFoundException | UnloggedUserException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IssuingArtifact createCSR(String algoritmo, int keySize) {
        return nouveauKss.createCSR(algoritmo, keySize);
    }

    @Override
    public IssuingArtifact createCSR(String algoritmo, int keySize, String subject, String san, String privateKeyPassword) {
        return nouveauKss.createCSR(algoritmo, keySize, subject, san, privateKeyPassword);
    }

    @Override
    public List<CSCertificate> getCertificates() {

        List<CSCertificate> t = new ArrayList<>();

        // This is a plain concatenation with legacy certificates first, so a certificate held in
        // both stores appears twice.
        t.addAll(legacyKss.getCertificates());
        t.addAll(nouveauKss.getCertificates());

        return t;
    }

    @Override
    public List<CSCertificate> getCertificates(Context context, Metadata mobileID, boolean somenteValidos) {

        List<CSCertificate> validCertificates = new ArrayList<>();

        List<CSCertificate> legacyServiceCertificates = legacyKss.getCertificates();
        for (CSCertificate cer : legacyServiceCertificates) {

            Metadata data = new MetadataServices(context).getMetadataForCertificate(cer.getCert());
            if (data == null) continue;
            // Identity type is compared exactly here, case included, unlike the identity filter in
            // the base class. Certificates without metadata are skipped.
            if (!mobileID.getIdentityType().equals(data.getIdentityType()))
                continue;

            // With somenteValidos, a certificate is kept only if it is not expired and
            // CertificateTool also reports it valid. Otherwise every certificate of the matching
            // type is kept.
            if (somenteValidos) {
                Boolean isExpired = CertificateTool.isExpired(cer);
                Boolean isValid = CertificateTool.isValid(cer, context);
                if (!isExpired) {
                    if (isValid) {
                        validCertificates.add(cer);
                    }
                }
            } else {
                validCertificates.add(cer);
            }
        }

        List<CSCertificate> internalServiceCertificates = nouveauKss.getCertificates();
        // The same filter as the legacy loop is applied, so internal certificates follow legacy
        // ones in the result.
        for (CSCertificate cer : internalServiceCertificates) {

            Metadata data = new MetadataServices(context).getMetadataForCertificate(cer.getCert());
            if (data == null) continue;
            if (!mobileID.getIdentityType().equals(data.getIdentityType()))
                continue;

            if (somenteValidos) {
                Boolean isExpired = CertificateTool.isExpired(cer);
                Boolean isValid = CertificateTool.isValid(cer, context);
                if (!isExpired) {
                    if (isValid) {
                        validCertificates.add(cer);
                    }
                }
            } else {
                validCertificates.add(cer);
            }


        }

        return validCertificates;
    }

    @Override
    public void remove(CSCertificate cert) {
        legacyKss.remove(cert);
        nouveauKss.remove(cert);
    }

    @Override
    public void reset() {
        legacyKss.reset();
        nouveauKss.reset();
    }

    @Override
    public byte[] sign(byte[] payload, String algoritmoHash, CSCertificate certSelecionado) throws CertificateNotFoundException {

        try {
            // The internal store signs when it holds the certificate. Otherwise, or when the
            // internal store reports it missing, the legacy store is tried, and a
            // CertificateNotFoundException from that store reaches the caller.
            if (nouveauKss.getCertificates().contains(certSelecionado)) {
                return nouveauKss.sign(payload, algoritmoHash, certSelecionado);
            }
            return legacyKss.sign(payload, algoritmoHash, certSelecionado);
        } catch (CertificateNotFoundException e) {
            // tenta novamente pelo repositorio legado
            return legacyKss.sign(payload, algoritmoHash, certSelecionado);
        }
    }

    @Override
    public ResultTestSignature verifySignature(CSCertificate cert, IssuingArtifact issuingArtifact) {
        return nouveauKss.verifySignature(cert, issuingArtifact);
    }
}
