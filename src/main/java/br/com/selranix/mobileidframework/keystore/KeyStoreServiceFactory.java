/*
 * Builds key store services: portable ones either from an issuing artifact and certificate or from
 * a file, and the device store as a CompositeKeyStoreService. The constructor reads the
 * registration id once, and every device store built afterwards receives its bytes.
 */
package br.com.selranix.mobileidframework.keystore;

import android.content.Context;

import br.com.selranix.mobileidframework.notification.DeviceService;

import java.io.File;

public class KeyStoreServiceFactory {

    private Context context;
    private String projectNumber;
    private String deviceId;

    public IPortableKeyStoreService newInstanceOfPortableKeyStoreService(IssuingArtifact issuingArtifact,
                                                                         CSCertificate csCertificate, char[] password) {
        // Each call builds a fresh service from the given inputs; the factory keeps no reference
        // to what it returns.
        return new PortableKeyStoreService(issuingArtifact, csCertificate, password);
    }

    public IPortableKeyStoreService newInstanceOfPortableKeyStoreService(File path,
                                                                         char[] password) throws KeyStoreException {
        return new PortableKeyStoreService(path, password);
    }

    public KeyStoreServiceFactory(Context context, String projectNumber) {
        this.context = context;
        this.projectNumber = projectNumber;

        // Fetched once per factory and reused. Its bytes are passed as the application key to
        // every device store this factory creates, so they must stay the same for a store to
        // reopen with the same derivation.
        DeviceService deviceService = new DeviceService(context, projectNumber);
        deviceId = deviceService.getRegistrationId();
    }

    /**
     * Instantiate the KeyStoreService
     */
    public IKeyStoreService newInstanceOfDeviceKeyStoreService(char[] password) {
        // getBytes uses the platform default charset. A null deviceId fails here with
        // NullPointerException.
        return new CompositeKeyStoreService(context, password, deviceId.getBytes(), projectNumber);
    }

}
