/*
 * Coordinates the lifecycle of device certificates: issuing them through an IssuingCenter,
 * importing a PKCS#12 file, registering and unregistering identities at the server, and removing
 * them. Public methods first ask for passwords through callback interfaces, then start AsyncTasks
 * that do keystore and network work in the background and report back through BiConsumer callbacks
 * on the main thread. Registration state is shared through the "actived_certificates" preferences,
 * keyed by certificate serial number plus issuer, together with metadata kept by MetadataServices.
 * Register and remove requests carry a signature over a SHA-256 digest of the device fields
 * concatenated with the certificate.
 */
package br.com.selranix.mobileidframework.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.selranix.mobileidframework.R;
import br.com.selranix.mobileidframework.connection.ConnectionService;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.CertificateNotFoundException;
import br.com.selranix.mobileidframework.keystore.HiddenDirectory;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.IPortableKeyStoreService;
import br.com.selranix.mobileidframework.keystore.IssuingArtifact;
import br.com.selranix.mobileidframework.keystore.KeyStoreException;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.keystore.ResultTestSignature;
import br.com.selranix.mobileidframework.notification.DeviceService;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.services.threading.LoggingServiceTask;
import br.com.selranix.mobileidframework.utils.CertificateTool;
import br.com.selranix.mobileidframework.utils.SecurityPassword;

import java.io.File;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CertisignerServices {

    /**
     * Appended to the server URL from ConnectionService; the certificate and a signed request are
     * posted here to remove an identity.
     */
    private static final String URL_REMOVE_IDENTITY = "/identity/remove";
    /**
     * Base path for unregistering a device; unregisterIdentity appends "/" and the identity serial
     * number.
     */
    private static final String URL_UNREGISTER_IDENTITY = "/identity/devices";
    /**
     * Used both as the CSR signature algorithm and to sign the term hash in cipherTermo, so the
     * two always use the same algorithm.
     */
    private static final String SIGNATURE_SHA256withRSA = "SHA256withRSA";
    private static final String URL_IDENTITY= "/identity/validate";
    /**
     * Sent as deviceOS and also concatenated into the signed string, so both places use the same
     * value.
     */
    private static final String ANDROID_OS = "A";

    private Context _context;
    private SharedPreferences _settings;

    private String _projectNumber;

    private final KeyStoreServiceFactory keyStoreFactory;
    private final ConnectionService connectionService;

    /**
     * Builds the keystore factory and connection service once from the same context and project
     * number; device keystore services are then created per call, with the password supplied for
     * that call.
     */
    public CertisignerServices(Context context, String projectNumber) {

        this._context = context;
        this._settings = PreferenceManager.getDefaultSharedPreferences(context);
        this._projectNumber = projectNumber;
        this.keyStoreFactory = new KeyStoreServiceFactory(context, projectNumber);
        this.connectionService = new ConnectionService(_context);
    }

    /**
     * Asks for the app password first; the issuing task starts only if the dialog reports success,
     * otherwise the callback gets false and no keystore or network work is done.
     */
    public void issueNewCertificate(String termoHashCode, IssuingCenter issuingCenter, AppPasswordRequest psnDialog, BiConsumer<Boolean, String> resultAfterProcessing){

        psnDialog.requestAppPassword(new BiConsumer<Boolean, char[]>() {
            @Override
            public void accept(Boolean success, char[] psnCode) {

                if(success) {
                    // The task keeps the password array, because it opens the device keystore and
                    // writes the hidden file with it.
                    new IssuingAsync(termoHashCode, issuingCenter, psnCode, resultAfterProcessing).execute();

                } else {
                    resultAfterProcessing.accept(false, "Tentativa de emissão cancelada");
                }
            }
        });
    }

    /**
     * The index must fall inside the certificate list returned by the device keystore opened with
     * this password; the lookup happens on the calling thread, before the background task starts.
     */
    public void registerCertificateAtPosition(int index, char[] appPassword, BiConsumer<Boolean, String> resultAfterProcessing){

        IKeyStoreService deviceKeyStoreService = keyStoreFactory.newInstanceOfDeviceKeyStoreService(appPassword);
        CSCertificate cert = deviceKeyStoreService.getCertificates().get(index);
        new RegisterIdentityTask(cert, resultAfterProcessing, deviceKeyStoreService).execute();
    }

    /**
     * Waits on the calling thread for UnRegisterDeviceTask and returns true when the JSON status
     * is true or the reply has an identitySerialNumber. Any other reply shows an error dialog. For
     * example, a failed request gives {"message":"x","status":"false"}; org.json reads "false" as
     * false, so the dialog shows "x".
     */
    public boolean deviceUnregister(String identitySerialNumber){

        // This default is shown only when an exception carries no message of its own.
        String message = _context.getString(R.string.identity_error);;
        try {
            // get() blocks until doInBackground returns the JSON text; interruptions and JSON
            // parse errors fall into the catch below.
            message = new UnRegisterDeviceTask().execute(identitySerialNumber).get();

            JSONObject jsonObject = new JSONObject(message);
            boolean status = jsonObject.getBoolean("status");

            if(status  || (jsonObject.has("identitySerialNumber"))){
                message = String.format(_context.getString(R.string.message_cert_imported), message);
                return true;
            }else{
                message = jsonObject.getString("message");
            }

        } catch (Exception e) {
            String errorMessage = e.getMessage();
            message = errorMessage != null ? errorMessage : message;
        }

        showErrorMessage(message);

        return false;
    }


    /**
     * Inflates the error layout and shows it in an AlertDialog built on _context, so the context
     * must be able to host dialogs.
     */
    private void showErrorMessage(String message) {

        LayoutInflater inflater = LayoutInflater.from(this._context);
        View view = inflater.inflate(R.layout.alert_dialog_error_message, null);
        TextView text_message = view.findViewById(R.id.text_message);

        text_message.setText("\n" + message);

        AlertDialog mAlertDialog = new AlertDialog.Builder(this._context)
                .setTitle(R.string.dialog_title)
                .setView(view)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .create();

        mAlertDialog.show();

        // Buttons exist only after show(), so this lookup must stay after the call above.
        Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }

        });
    }

    /**
     * Import runs as a chain of callbacks: file password, then opening the file and confirming its
     * first certificate, then the app password, then ImportIdentityTask. A cancel at any step ends
     * the chain with false.
     */
    public void importarCertificado(File p12File, FileImportRequest fileImportRequest, BiConsumer<Boolean, String> resultAfterImporting){

        fileImportRequest.requestFilePassword(new BiConsumer<Boolean, char[]>() {
            @Override
            public void accept(Boolean success, char[] password) {
                if(success){
                    extractFileAndImport(p12File, password, fileImportRequest, resultAfterImporting);
                } else {
                    resultAfterImporting.accept(false, "Importação cancelada");
                }
            }
        });
    }

    /**
     * Opens the PKCS#12 file, wipes the password, rejects a file with no certificates and asks the
     * user to confirm the first certificate's common name. Keystore and not-found errors are
     * rethrown unchecked, so they reach the caller instead of the result callback.
     */
    private void extractFileAndImport(File p12File, char[] p12Password, FileImportRequest importRequest, BiConsumer<Boolean, String> resultAfterImporting){

        try {
            IPortableKeyStoreService importingKeyStore = keyStoreFactory.newInstanceOfPortableKeyStoreService(p12File, p12Password);
            // Zeroes the very array the file dialog passed in, so it is unusable after this point.
            Arrays.fill(p12Password, (char) 0); // clean up

            List<CSCertificate> certList = importingKeyStore.getCertificates();

            if(certList.size() == 0){
                throw new CertificateNotFoundException(_context.getString(R.string.cert_notfound));
            }

            // Only the first entry is shown; ImportIdentityTask also registers entry 0.
            CSCertificate importingCertificate = certList.get(0);
            String cn = importingCertificate.getCommonName();

            importRequest.showCertificate(cn, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean op) {
                    if(op){
                        // The same request object serves as the AppPasswordRequest for the second
                        // password prompt.
                        importCertificateWithUserPassword(importingKeyStore, importRequest, resultAfterImporting);
                    } else {
                        resultAfterImporting.accept(false, "Importação cancelada");
                    }
                }
            });

        } catch (CertificateNotFoundException | KeyStoreException cnf) {
            throw new RuntimeException(cnf.getMessage(), cnf);
        }
    }


    private void importCertificateWithUserPassword(IPortableKeyStoreService importingKeyStore,
                                                   AppPasswordRequest appPasswordDialog,
                                                   BiConsumer<Boolean, String> resultAfterImporting){

        appPasswordDialog.requestAppPassword(new BiConsumer<Boolean, char[]>() {
            @Override
            public void accept(Boolean success, char[] appPassword) {

                if(success){
                    new ImportIdentityTask(importingKeyStore, resultAfterImporting, appPassword).execute();
                } else {
                    resultAfterImporting.accept(false, "Operação de importação cancelada.");
                }
            }
        });
    }

    /**
     * Removes the certificate from this device. A registered certificate is first
     * unregistered at the server, which needs a connection.
     * @param cert the certificate that is going to be removed
     */
    public void removeCertificate(char[] appPassword, CSCertificate cert, BiConsumer<Boolean, String> afterAction){

        // Registered means a flag exists under serial plus issuer; unregistered certificates are
        // removed locally without any network call.
        if(isCertificadoRegistrado(cert)) {

            // While offline, a registered certificate is not removed at all; the caller gets the
            // not_connected message.
            if(!connectionService.isConnected()){
                afterAction.accept(false, _context.getString(R.string.not_connected));
            } else {
                IKeyStoreService deviceKeyStoreService = keyStoreFactory.newInstanceOfDeviceKeyStoreService(appPassword);
                // The server reply is not inspected here, so local removal proceeds once the
                // request finishes, whatever the reply says.
                new UnregisterIdentityTask(deviceKeyStoreService, new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonResponse) {
                        try {
                            removeCertificateInternally(cert, appPassword, afterAction);
                        } catch (Exception ex){
                            afterAction.accept(false, "Impossível remover, pois servidor devolveu mensagem inválida");
                        }
                    }
                }).execute(cert);
            }
        } else {
            removeCertificateInternally(cert, appPassword, afterAction);
        }
    }

    /**
     * Removes in this order: registration flag, metadata, device keystore entry, hidden-directory
     * copy. An exception stops the remaining steps, leaves the earlier ones done, and reports the
     * message with false.
     */
    private void removeCertificateInternally(CSCertificate cert, char[] appPassword, BiConsumer<Boolean, String> afterAction){
        try {
            SharedPreferences.Editor preferenceEditor = getCSIdentityPreferences().edit();
            // The key is the serial number in decimal followed by the issuer, e.g. serial 4660 and
            // issuer "X" give "4660X"; recordIdentityOnTheDevice and isCertificadoRegistrado build
            // the same key.
            preferenceEditor.remove(cert.getCert().getSerialNumber().toString() + cert.getIssuer());
            // commit() writes synchronously, so a check made right afterwards already sees the
            // certificate as unregistered.
            preferenceEditor.commit();

            new MetadataServices(_context).removeMetadataForCertificate(cert.getCert());

            IKeyStoreService deviceKeyStoreService = keyStoreFactory.newInstanceOfDeviceKeyStoreService(appPassword);
            deviceKeyStoreService.remove(cert);

            HiddenDirectory hiddenDir = new HiddenDirectory(_context, _projectNumber);
            hiddenDir.removeCertificate(cert);

            afterAction.accept(true, _context.getString(R.string.cert_removed));
        } catch (Exception ex){
            String message = ex.getMessage();
            afterAction.accept(false, "Erro remover certificado:" + (message != null ? message : ""));
        }
    }

    /**
     * Clears only the registration flags; keystore entries and metadata stay, and every
     * certificate then counts as unregistered, so removeCertificate skips the server call.
     */
    public void resetPreferences(){
        SharedPreferences.Editor editor = getCSIdentityPreferences().edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Opens the device keystore with the password, signs data with the given algorithm and returns
     * Base64 in DEFAULT mode, which inserts line breaks. Returns null when the certificate is not
     * in the keystore.
     */
    public String signChanllenge(byte[] data, String algo, CSCertificate certificate, char[] appPassword) {
        try {
            IKeyStoreService deviceKeyStoreService = keyStoreFactory.newInstanceOfDeviceKeyStoreService(appPassword);
            byte[] signature =  deviceKeyStoreService.sign(data, algo, certificate);
            return Base64.encodeToString(signature, Base64.DEFAULT);
        } catch (CertificateNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts an empty body to the unregister URL. Any exception becomes a JSON reply whose status
     * is the string "false", so callers parse a single shape.
     */
    public JSONObject unregisterIdentity(String identitySerialNumber) throws JSONException {

        String response;

        try {

            String urlRemove = getServer() + URL_UNREGISTER_IDENTITY;
            urlRemove = urlRemove + "/" + identitySerialNumber;

            String request = "";
            response = new ConnectionService(_context).postRequest(urlRemove, request);

        }
        catch(Exception e){
            String data = "{\"message\":\"Error unregistering the device.\",\"status\":\"false\"}";

            if (e.getMessage() != null) {
                // quote() escapes the exception text so the hand-built JSON stays parseable.
                data = "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
            }

            response = data;
        }
        // A server body that is not JSON makes this throw JSONException to the caller.
        return  new JSONObject(response);
    }

    /**
     * Any stored value counts as registered; only the presence of the key is checked.
     */
    private boolean isCertificadoRegistrado(CSCertificate cert) {

        SharedPreferences preferences = getCSIdentityPreferences();

        String id = cert.getCert().getSerialNumber().toString() + cert.getIssuer();

        return preferences.getAll().containsKey(id);
    }

    private SharedPreferences getCSIdentityPreferences() {
        // Changing the file name would make every registered certificate look unregistered.
        return _context.getSharedPreferences("actived_certificates", Context.MODE_PRIVATE);
    }

    @NonNull
    private String getServer() {
        // The base URL comes from ConnectionService and prefixes every endpoint used here.
        return connectionService.getServer();
    }

    /**
     * Flags the certificate as registered first. A null identityCode in the metadata is treated as
     * an inactive registration: the metadata is removed and RecordException is thrown, but the
     * flag set above stays. Otherwise the metadata is saved with the current server URL.
     */
    private void recordIdentityOnTheDevice(ResponseRegistryCertification response) throws RecordException {

        SharedPreferences.Editor editor = getCSIdentityPreferences().edit();
        editor.putString(response.getCsCertificate().getCert().getSerialNumber().toString() + response.getCsCertificate().getIssuer(), "ok");
        editor.commit();

        MetadataServices metaServices = new MetadataServices(_context);
        if(response.getMetadata().getIdentityCode() == null){
            String msg = "Certificado %s registrado, porém está inativo: %s.";
            metaServices.removeMetadataForCertificate(response.getCsCertificate().getCert());
            throw new RecordException(String.format(msg, response.getCsCertificate().getCommonName(), response.getErrorMessage()));
        } else {
            metaServices.saveMetadataForCertificate(response.getCsCertificate(), response.getMetadata(), getServer());
        }
    }

    /**
     * Builds the registration request, signs it with the certificate's key, posts it and
     * normalizes failures into {"message","status":"false"} JSON. On every path that returns, the
     * result is non-null.
     */
    private JSONObject registerIdentity(CSCertificate importedCert, IKeyStoreService keyStoreService) throws JSONException {

        JSONObject jsonResponse = null;
        try {
            byte[] certEnc = importedCert.getCert().getEncoded();
            // Removing newlines keeps the certificate string identical in the JSON body and in the
            // signed string below.
            String strCert = Base64.encodeToString(certEnc, Base64.DEFAULT).replace("\n", "");

            String urlIdentity = getServer() + URL_IDENTITY;

            DeviceService deviceService = new DeviceService(_context, _projectNumber);
            String deviceCode = deviceService.getRegistrationId();//pega o device code
            String pushCode = deviceService.getPushCode();
            String name = deviceService.getName();

            JSONObject data = new JSONObject();
            data.put("certificate", strCert);
            data.put("deviceCode", deviceCode);
            data.put("pushCode", pushCode);
            data.put("deviceOS", ANDROID_OS);
            data.put("deviceName", name);

            // Fields are concatenated in a fixed order: deviceCode, pushCode, name, OS,
            // certificate. UnregisterIdentityTask uses the same order, and Java writes a null
            // field as the text "null".
            String signature = deviceCode+pushCode+name+ ANDROID_OS +strCert;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(signature.getBytes("UTF-8"));

            byte[] signatureHash =  messageDigest.digest();

            // Signs the digest computed above, passing "SHA-256" as the algorithm name to the
            // keystore service.
            byte[] requestSignature = keyStoreService.sign(signatureHash, "SHA-256", importedCert);
            data.put("requestSignature", Base64.encodeToString(requestSignature, Base64.DEFAULT));

            String response = new ConnectionService(_context).postRequest(urlIdentity, data.toString());
            jsonResponse= new JSONObject(response);

            // A failure whose message mentions "metadata" in any letter case is shown to the user
            // as an untrusted-certificate message.
            if(jsonResponse.has("status") && jsonResponse.getString("status").equals("false")){
                String rawMessage = jsonResponse.getString("message");
                String encodedMessage = new String(rawMessage.getBytes("UTF-8"));
                if(encodedMessage.toLowerCase().contains("metadata"))
                    jsonResponse.put("message", "Certificado não confiável");
            }

        } catch (Exception e) {

            e.printStackTrace();

            String data = "";

            // When the exception has no message, a generic failure is returned, unless the server
            // response had already been parsed.
            if (e.getMessage() != null) {

                data = "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
                // An exception with a message replaces any server reply already parsed; without a
                // message, a parsed reply is kept.
                jsonResponse = new JSONObject(data);
            } else if (jsonResponse == null) {
                data = "{\"message\":" + JSONObject.quote(_context.getString(R.string.identity_task_error)) + ",\"status\":\"false\"}";
                jsonResponse = new JSONObject(data);
            }


        }
        return jsonResponse;
    }

    /**
     * Copies a PKCS#12 keystore into the device keystore, registers its first certificate and
     * records the result. When exporting is allowed, it also keeps a local PFX copy.
     */
    private class ImportIdentityTask extends AsyncTask<Void, Void, String> {

        private IPortableKeyStoreService inputKeyStore;
        private BiConsumer<Boolean, String> resultAfterImporting;
        private IKeyStoreService deviceKeyStoreService;
        private CSCertificate cert;
        private char[] appPassword;

        ImportIdentityTask(IPortableKeyStoreService inputKeyStoreService,
                           BiConsumer<Boolean, String> postProcess, char[] appPassword){
            this.inputKeyStore = inputKeyStoreService;
            this.resultAfterImporting = postProcess;
            this.appPassword = appPassword;
            // The device keystore service is opened on the calling thread, when the task is
            // constructed.
            deviceKeyStoreService = keyStoreFactory.newInstanceOfDeviceKeyStoreService(appPassword);
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // The import happens before registration, so the key remains in the device
                // keystore even if registration fails later.
                deviceKeyStoreService.importKeyStore(inputKeyStore);

                CSCertificate importedCert = inputKeyStore.getCertificates().get(0);
                cert = importedCert;

                JSONObject json = registerIdentity(importedCert, deviceKeyStoreService);
                ResponseRegistryCertification response = new ResponseRegistryCertification();
                response.setCsCertificate(cert);

                // getString throws JSONException when the reply has no "message"; that text then
                // becomes the error result.
                response.setErrorMessage(json.getString("message"));
                response.setMetadata(new Metadata(json, _context));

                recordIdentityOnTheDevice(response);


                MetadataServices metaServices = new MetadataServices(_context);
                Metadata metadata = metaServices.getMetadataForCertificate(cert.getCert());

                // A local copy is kept when there is no metadata or the metadata marks the
                // certificate exportable.
                if(metadata == null || metadata.isExportable()){

                    String fingerPrint = CertificateTool.getFingerPrint(cert.getCert());
                    // The PFX is protected with a hash derived from the app password, not with the
                    // password itself.
                    char[] encodedPassword = SecurityPassword.generateStrongPasswordHash(appPassword);
                    // The file is named after the certificate fingerprint inside the app's private
                    // files directory.
                    File pfxFile = new File(_context.getFilesDir().getAbsolutePath(), fingerPrint + ".pfx");

                    try {
                        inputKeyStore.saveAsP12(pfxFile, encodedPassword);
                    } catch (Exception ex){
                        // failing to keep a local copy does not fail the import
                    }
                }

                return null;

            } catch (JSONException | RecordException | CertificateNotFoundException ex){
                String message = ex.getMessage();
                return message != null ? message : _context.getString(R.string.identity_task_error);
            }
        }

        @Override
        protected void onPostExecute(String msgError) {

            // A null result means success; cert was assigned in doInBackground before any step
            // that can fail afterwards.
            if(msgError == null){
                resultAfterImporting.accept(true, cert.getCommonName());
            } else {
                resultAfterImporting.accept(false, msgError);
            }
        }
    }

    /**
     * Registers a certificate already in the device keystore. On failure it sends a remote log
     * entry describing the certificate and the error.
     */
    private class RegisterIdentityTask extends AsyncTask<Void, Void, String> {

        private BiConsumer<Boolean, String> resultAfterImporting;
        private IKeyStoreService deviceKeyStoreService;
        private CSCertificate cert;

        RegisterIdentityTask(CSCertificate cert,
                           BiConsumer<Boolean, String> postProcess, IKeyStoreService deviceKeyStoreService){

            this.cert = cert;
            this.resultAfterImporting = postProcess;
            this.deviceKeyStoreService = deviceKeyStoreService;
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                JSONObject json = registerIdentity(cert, deviceKeyStoreService);

                ResponseRegistryCertification response = new ResponseRegistryCertification();
                response.setCsCertificate(cert);
                response.setMetadata(new Metadata(json, _context));

                // Reading "status" throws JSONException when it is absent. Only failures carry an
                // error message into the response.
                if(json.getString("status").equals("false")){
                    // The server message is URL-decoded, so "a+b%20c" becomes "a b c".
                    response.setErrorMessage(URLDecoder.decode(json.getString("message")));
                }

                // Recording runs even after a failed status; whether it throws depends on the
                // identityCode parsed from the reply.
                recordIdentityOnTheDevice(response);

                return null;

            } catch (JSONException | RecordException ex){
                String message = ex.getMessage();
                return message != null ? message : _context.getString(R.string.identity_task_error);
            }
        }

        @Override
        protected void onPostExecute(String msgError) {

            if(msgError == null){
                resultAfterImporting.accept(true, cert.getCommonName());
            } else {

                DeviceService deviceService = new DeviceService(_context,_projectNumber);//pega o device code
                String deviceCode = deviceService.getRegistrationId();
                String issuer = cert.getIssuer();
                String issuerDN = cert.getCert().getIssuerDN().getName();
                String serialNumberDevice = cert.getSerialNumber().toString();
                // NO_WRAP keeps the public key on a single line for the log entry.
                String pubKey = Base64.encodeToString(cert.getCert().getPublicKey().getEncoded(), Base64.NO_WRAP);
                AsyncTask<String, String, String> saveLoggTask = new LoggingServiceTask(deviceCode, msgError,issuer, issuerDN,serialNumberDevice, pubKey, _context);
                saveLoggTask.execute();

                resultAfterImporting.accept(false, msgError);

            }
        }
    }

    /**
     * Unregisters the identity of a certificate at the server.
     */
    private class UnregisterIdentityTask extends AsyncTask<CSCertificate, Void, JSONObject> {

        /**
         * The keystore service signs the removal request with the certificate's key.
         */
        private IKeyStoreService deviceKeyStoreService;
        private Consumer<JSONObject> afterServerAction;

        UnregisterIdentityTask(IKeyStoreService keyStoreService, Consumer<JSONObject> afterAction){
            this.deviceKeyStoreService = keyStoreService;
            this.afterServerAction = afterAction;
        }

        /**
         * Builds the same signed payload as registerIdentity, with the same field order and
         * digest, but posts it to the remove URL.
         */
        @Override
        protected JSONObject doInBackground(CSCertificate... cert) {

            JSONObject response = null;
            try {
                byte[] certEnc = cert[0].getCert().getEncoded();
                String certStr = Base64.encodeToString(certEnc, Base64.DEFAULT).replace("\n", "");

                String urlRemove = getServer() + URL_REMOVE_IDENTITY;

                DeviceService deviceService = new DeviceService(_context, _projectNumber);
                String deviceCode = deviceService.getRegistrationId();//pega o device code
                String deviceOS = ANDROID_OS;
                String deviceName = deviceService.getName();
                String pushCode = deviceService.getPushCode();

                JSONObject request = new JSONObject();

                request.put("certificate", certStr);
                request.put("deviceCode", deviceCode);
                request.put("deviceOS", deviceOS);
                request.put("deviceName", deviceName);
                request.put("pushCode", pushCode);

                String signature = deviceCode+pushCode+deviceName+ ANDROID_OS +certStr;
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(signature.getBytes("UTF-8"));

                byte[] signatureHash =  messageDigest.digest();

                byte[] requestSignature = deviceKeyStoreService.sign(signatureHash, "SHA-256", cert[0]);
                request.put("requestSignature", Base64.encodeToString(requestSignature, Base64.DEFAULT));


                String jsonResponse = new ConnectionService(_context).postRequest(urlRemove, request.toString());

                response = new JSONObject(jsonResponse);

            } catch(Exception e){
                // An exception without a message leaves the response null, and the callback
                // receives null.
                if (e.getMessage() != null) {
                    response = new JSONObject();
                    try {
                        response.put("message", e.getMessage());
                        response.put("status", "false");
                    } catch (JSONException e1) {
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Runs on the main thread, where the callback continues with local removal.
            afterServerAction.accept(result);
        }
    }

    /**
     * Runs unregisterIdentity off the main thread for deviceUnregister, which reads the returned
     * JSON text through get().
     */
    private class UnRegisterDeviceTask extends AsyncTask<String, Integer, String>{

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... identitySerialNumbers) {

            String jsonResponse = "";

            try {

                publishProgress(100);

                // A fresh instance with the same context and project number does the network call.
                CertisignerServices csMobileId = new CertisignerServices(_context, _projectNumber);

                JSONObject Jsonobj =    csMobileId.unregisterIdentity(identitySerialNumbers[0]);
                jsonResponse = Jsonobj.toString();

            } catch (Exception e) {
                // Errors are turned into the same {"message","status":"false"} shape that
                // deviceUnregister parses.
                jsonResponse = e.getMessage() == null ? "{\"message\":" + JSONObject.quote(_context.getString(R.string.identity_task_error)) + ",\"status\":\"false\"}" : "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
            }

            return jsonResponse;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
        }


    }

    /**
     * Thrown when the server registration cannot be recorded as active; the tasks catch it and
     * return its message.
     */
    private class RecordException extends Exception {
        public RecordException(String message){
            super(message);
        }
    }

    /**
     * Runs issuance end to end: the password opens the device keystore, and the IssuingCenter
     * supplies the key length, subject, SAN and the issuing call.
     */
    class IssuingAsync extends AsyncTask<Void, Void, ResultTestSignature> {

        final BiConsumer resultCallback;
        private final IssuingCenter issuingCenter;
        private final char[] password;
        ResponseRegistryCertification certification;
        IssuingArtifact issuingArtifact;
        private int keyLength;
        private String termoHash;


        /**
         * Steps in order: create the key pair and CSR, sign the term hash with the new private
         * key, request issuance, save the artifact to the hidden directory, verify the certificate
         * against the key, import it and record it. A null return means success.
         */
        @Override
        protected ResultTestSignature doInBackground(Void... voids) {

            try {

                IKeyStoreService deviceKS = keyStoreFactory.newInstanceOfDeviceKeyStoreService(password);

                issuingArtifact = deviceKS.createCSR(SIGNATURE_SHA256withRSA, issuingCenter.getKeyLength(),
                        issuingCenter.generateX500Certificate(), issuingCenter.generateSan(), null);

                String termoHashEncrypted = cipherTermo(issuingArtifact, termoHash);

                certification = issuingCenter.issueCertificate(issuingArtifact.getCsr(), termoHashEncrypted);

                HiddenDirectory hiddenDirectory = new HiddenDirectory(_context, _projectNumber);
                // The hidden copy is written before verification, so it exists even when the check
                // below fails.
                hiddenDirectory.saveInAHiddenFile(issuingArtifact, certification.getCsCertificate(), password);

                ResultTestSignature result = deviceKS.verifySignature(certification.getCsCertificate(), issuingArtifact);
                // A failed verification skips the import and recording; its result goes straight
                // to onPostExecute.
                if (!result.getResult()) {
                    return result;
                }



                deviceKS.importRecentlyIssuedCertificate(certification.getCsCertificate(), issuingArtifact);

                recordIdentityOnTheDevice(certification);

                return null;

            } catch (CertificateIssuingException ex) {

                // Each catch maps to a user message; the issuing error appends the exception
                // message.
                return new ResultTestSignature().setStack(Log.getStackTraceString(ex)).setUserMessage("Erro ao emitir o certificado : " + ex.getMessage());

            } catch (RecordException ex) {

                return new ResultTestSignature().setStack(Log.getStackTraceString(ex))
                                                .setUserMessage(_context.getString(R.string.identity_task_error));

            } catch (java.lang.RuntimeException ex) {

                // Runtime failures, such as an undecodable Base64 term hash, report only the
                // exception message as the stack text.
                return new ResultTestSignature().setStack(ex.getMessage())
                                                .setUserMessage(String.format("Não foi possível armazenar certificado."));
            } catch (Exception e) {

                return new ResultTestSignature().setStack(e.getMessage())
                                                .setUserMessage("Erro genérico");
            }
        }

        @Override
        protected void onPostExecute(ResultTestSignature res) {

            // Success requires certification, which is set once issueCertificate returned.
            if(res ==null){
                //success
                resultCallback.accept(true, certification.getCsCertificate().getCommonName());
            }else{
                //error

                DeviceService deviceService = new DeviceService(_context,_projectNumber);//pega o device code
                String deviceCode = deviceService.getRegistrationId();

                String issuer ="";
                String issuerDN ="";
                String serialNumberDevice ="";
                // certification is still null when failure happened before issuance, so the log
                // fields stay empty.
                if(certification != null){
                    issuer = certification.getCsCertificate().getIssuer();
                    issuerDN = certification.getCsCertificate().getCert().getIssuerDN().getName();
                    serialNumberDevice = certification.getCsCertificate().getSerialNumber().toString();
                }
                // The CSR text, when one was created, takes the place of the public key in the
                // log.
                String pubKey = issuingArtifact != null ? issuingArtifact.getCsr() : "";
                AsyncTask<String, String, String> saveLoggTask = new LoggingServiceTask(deviceCode, res.getStack(),issuer, issuerDN,serialNumberDevice, pubKey, _context);
                // The user callback runs before the log task is executed.
                resultCallback.accept(false, res.getUserMessage());

                saveLoggTask.execute();
            }

        }

        public IssuingAsync(String termoHashCode, IssuingCenter issuingCenter,
                            char[] password, BiConsumer<Boolean, String> resultAfterProcessing) {
            this.termoHash = termoHashCode;
            this.issuingCenter = issuingCenter;
            this.password = password;
            this.resultCallback = resultAfterProcessing;

        }

        /**
         * Despite the name, this produces an SHA256withRSA signature: it decodes the Base64 term
         * hash, signs the raw bytes with the CSR private key and returns Base64 in DEFAULT mode.
         * Malformed Base64 throws IllegalArgumentException.
         */
        public String cipherTermo(IssuingArtifact issuingArtifact, String hashTermo) throws InvalidKeyException,
                NoSuchAlgorithmException,
                SignatureException {

            Signature sig = Signature.getInstance(SIGNATURE_SHA256withRSA);
            sig.initSign(issuingArtifact.getPrivateKey());
            byte[] raw = Base64.decode(hashTermo, Base64.DEFAULT);
            sig.update(raw);
            return Base64.encodeToString(sig.sign(), Base64.DEFAULT);
        }
    }
}
