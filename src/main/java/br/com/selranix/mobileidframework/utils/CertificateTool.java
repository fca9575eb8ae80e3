package br.com.selranix.mobileidframework.utils;

import android.content.Context;
import android.text.format.DateFormat;

import br.com.selranix.mobileidframework.keystore.CSCertificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CertificateTool {

    /**
     * True only after notAfter; at the notAfter instant the certificate is still in force.
     */
    public static boolean isExpired(CSCertificate certificate) {
        return new Date().after(certificate.getCert().getNotAfter());
    }

    /**
     * True while the certificate is within its validity period and false once expired (isExpired
     * reports that case). A certificate whose period has not started yet throws an
     * IllegalStateException whose message, with the start date in the device's format, is meant
     * for the user.
     */
    public static boolean isValid(CSCertificate certificate, Context context) {
        X509Certificate cert = certificate.getCert();
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            String start = DateFormat.getDateFormat(context).format(cert.getNotBefore());
            throw new IllegalStateException("O certificado só é válido a partir de " + start + ".");
        }
    }

    /**
     * Lowercase hex SHA-1 of the DER encoding, the same value as CSCertificate.getThumbPrint(),
     * so the .pfx backups it names are found again by thumbprint.
     */
    public static String getFingerPrint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return CSCertificate.hexify(md.digest(cert.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new RuntimeException("bug", e);
        }
    }

    /**
     * The common name with characters not allowed in file names replaced by '_', plus ".pfx".
     */
    public static String getExportedCertificateFileName(CSCertificate certificate) {
        return certificate.getCommonName().replaceAll("[\\\\/:*?\"<>|]", "_") + ".pfx";
    }
}
