/*
 * Keeps certificates with their keys as .pfx files in the app's private files directory. It saves
 * an issued certificate, re-protects every such file under a new password, counts the files and
 * deletes one by thumbprint. Files are found either through the pfx file filter or by a name built
 * from the certificate's fingerprint or thumbprint.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;

import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.utils.CertificateFileFilter;
import br.com.selranix.mobileidframework.utils.CertificateTool;
import br.com.selranix.mobileidframework.utils.SecurityPassword;

import java.io.File;
import java.io.IOException;

public class HiddenDirectory {

    private Context context;

    private String projectNumber;

    public HiddenDirectory(Context context, String projectNumber) {
        this.context = context;
        this.projectNumber = projectNumber;
    }

    public void changePasswordFiles(char[] oldPassword, char[] newPassword) {

        String temDir = this.context.getFilesDir().getAbsolutePath();
        File file = new File(temDir);
        File[] pfxs = file.listFiles(new CertificateFileFilter(new String[]{"pfx"}));

        for (File fi : pfxs) {
            try {

                // Each file is opened with the old password and written to a sibling with a 1_
                // prefix under the new password. Only once that copy exists is the original
                // deleted and the copy renamed into its place. A file that fails to open or save
                // is left as it was, and the loop continues.
                IPortableKeyStoreService portableKeyStoreService = new PortableKeyStoreService(fi, oldPassword);

                String newFilename = "/1_" + fi.getAbsoluteFile().getName();
                File newFile = new File(file, newFilename);

                portableKeyStoreService.saveAsP12(newFile, newPassword);

                if (newFile.exists()) {
                    fi.delete();
                    newFile.renameTo(fi);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getNumberOfFiles() {
        String temDir = this.context.getFilesDir().getAbsolutePath();
        File file = new File(temDir);
        File[] pfxs = file.listFiles(new CertificateFileFilter(new String[]{"pfx"}));
        return pfxs.length;
    }

    public void removeCertificate(CSCertificate certificate) {
        // The file name is the lowercase SHA-1 hex from CSCertificate.getThumbPrint plus ".pfx".
        // Deleting a file that does not exist has no effect.
        String temDir = this.context.getFilesDir().getAbsolutePath() + "/" + certificate.getThumbPrint() + ".pfx";
        File file = new File(temDir);
        file.delete();
    }

    public void saveInAHiddenFile(IssuingArtifact issuingArtifact, CSCertificate certificate, char[] password) {

        try {
            Metadata metadata = new MetadataServices(context).getMetadataForCertificate(certificate.getCert());
            // Only metadata marked not exportable stops the save; a certificate with no metadata
            // is still written.
            if (metadata != null && !metadata.isExportable()) {
                return;
            }

            IPortableKeyStoreService pks = new KeyStoreServiceFactory(context, this.projectNumber).newInstanceOfPortableKeyStoreService(issuingArtifact, certificate, password);
            String fingerPrint = CertificateTool.getFingerPrint(certificate.getCert());

            // The file is protected with the value SecurityPassword derives from the user
            // password, not with the password itself, and it is named after the certificate's
            // fingerprint.
            char[] passAESP12 = SecurityPassword.generateStrongPasswordHash(password);
            File hiddenCloud = new File(context.getFilesDir().getAbsolutePath(), fingerPrint + ".pfx");

            pks.saveAsP12(hiddenCloud, passAESP12);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
