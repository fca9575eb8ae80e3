/*
 * Restores certificates after the user re-enters the app password. reativarCertificados moves
 * device certificates into the Selranix folder and sets the update_repository flag. It then calls
 * reative, which checks the password and re-registers each unexpired certificate, and
 * reinstallCertificate, which re-saves .pfx files from that folder into internal storage and sets
 * the reactive flag. Each flag is the string S stored under its key in a private SharedPreferences
 * file of the same name.
 */
package br.com.selranix.mobileid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import br.com.selranix.mobileid.keystore.AppPasswordIntermediateViews;
import br.com.selranix.mobileid.utils.CertificateFileFilter;
import br.com.selranix.mobileid.utils.SecurityPassword;
import br.com.selranix.mobileid.utils.Utils;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.IPortableKeyStoreService;
import br.com.selranix.mobileidframework.keystore.InvalidPasswordException;
import br.com.selranix.mobileidframework.keystore.KeyStoreException;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * After the user re-enters the app password, re-registers the device certificates and re-saves the
 * .pfx files found in the Selranix folder.
 */
public class ReActiveCertificates extends Activity {

    public static final String REACTIVE_CERTIFICATE = "reactive";
    public static final String UPDATE_REPOSITORY = "update_repository";

    /**
     * A wrong password throws InvalidPasswordException before any registration.
     * reativarCertificados does not catch it, so reinstallCertificate and finish in that callback
     * are skipped.
     */
    private void reative(char[] appPassword) {

        final PasswordService passwordService = new PasswordService(getApplicationContext(), "YOUR_APP_ID");
        if (!passwordService.isPasswordValid(appPassword)) {
            throw new InvalidPasswordException("Wrong password.");
        }

        final CertisignerServices service = new CertisignerServices(this, "YOUR_APP_ID");
        final KeyStoreServiceFactory kssFactory = new KeyStoreServiceFactory(this, "YOUR_APP_ID");
        final IKeyStoreService keyStoreService = kssFactory.newInstanceOfDeviceKeyStoreService(null);

        final List<CSCertificate> certificados = keyStoreService.getCertificates();

        // Collects one outcome per certificate; the list reaching the certificate count marks
        // completion.
        final List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());

        for (int i = 0; i < certificados.size(); i++) {
            CSCertificate certificado = certificados.get(i);
            // Completion is only checked inside a registration callback, so with an empty list or
            // only expired certificates the completion block never runs.
            if (certificado.getDiasAVencer() <= 0) {
                results.add(true);       //simula o retorno de registro de certificado bem sucedido
            } else {
                // The loop index is the position passed to registration, so positions follow the
                // order getCertificates returned.
                service.registerCertificateAtPosition(i, appPassword, new BiConsumer<Boolean, String>() {
                    @Override
                    public void accept(Boolean resultado, String alias) {
                        results.add(resultado);

                        // For example, with three certificates the block runs on the callback that
                        // adds the third outcome. Any false skips the preference update, but
                        // finish still runs.
                        if (results.size() == certificados.size())
                        {
                            boolean sucesso = true;
                            for (boolean r : results) {
                                if (!r) {
                                    sucesso = false;
                                    break;
                                }
                            }

                            if (sucesso) {
                                // Ao terminar de registrar todos os certificados, seta como false para indicar que as informações necessárias já foram atualizadas
                                Utils.setBooleanSharedPreferences(ReActiveCertificates.this.getBaseContext(), "NEED_UPDATE_FIREBASE_CLOUD_MESSAGE_CERTINEXT", false);
                                Toast.makeText(getApplicationContext(), "fim...", Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Each .pfx whose name does not start with bkp is opened with the app password and its first
     * certificate read. The store is then re-saved as <thumbprint>.pfx in internal storage under a
     * hash of that password. A failure on one file is printed and the loop moves on.
     */
    private void reinstallCertificate(char[] appPassword) {
        String selranixFolder = Utils.getSelranixFolder(this);
        //Aplica o filtro
        File bkpDir = new File(selranixFolder);
        // listFiles returns null when the folder is missing or unreadable, which skips the loop.
        File[] arquivoPFXList = bkpDir.listFiles(new CertificateFileFilter(new String[]{"pfx"}));
        if (arquivoPFXList != null) {
            for (File arquivoPFX : arquivoPFXList) {
                if (!arquivoPFX.getName().substring(0, 3).equals("bkp")) {
                    try {
                        KeyStoreServiceFactory factory = new KeyStoreServiceFactory(this, "YOUR_APP_ID");
                        IPortableKeyStoreService iPortableKeyStoreService = factory.newInstanceOfPortableKeyStoreService(arquivoPFX, appPassword);
                        CSCertificate certificado = iPortableKeyStoreService.getCertificates().get(0);
                        iPortableKeyStoreService.saveAsP12(new File(getFilesDir().getAbsoluteFile(), certificado.getThumbPrint() + ".pfx"), SecurityPassword.generateStrongPasswordHash(appPassword));
                    } catch (KeyStoreException | InvalidPasswordException e) {
                        e.printStackTrace();
                    } catch (Exception unknown) {
                        unknown.printStackTrace();
                    }
                }
            }
        }
        // The flag is written even when files failed or the folder listing was null.
        SharedPreferences.Editor prefs = getSharedPreferences(REACTIVE_CERTIFICATE, MODE_PRIVATE).edit();
        prefs.putString(REACTIVE_CERTIFICATE, "S");
        prefs.commit();
    }

    /**
     * Whatever result comes back, this screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reactive_certificates);
    }

    /**
     * Click handler: a false status goes straight to finish. A failed repository move is only
     * printed, after which reative and reinstallCertificate still run, in that order.
     */
    public void reativarCertificados(View view) {

        AppPasswordIntermediateViews ui = new AppPasswordIntermediateViews(this);
        ui.requestAppPassword(new BiConsumer<Boolean, char[]>() {
            @Override
            public void accept(Boolean status, char[] senhaDigitada) {

                if (status) {
                    // The device key store is opened with the typed password, which the repository
                    // move also receives.
                    final IKeyStoreService keyStoreService = new KeyStoreServiceFactory(view.getContext(), "YOUR_APP_ID").newInstanceOfDeviceKeyStoreService(senhaDigitada);
                    try {
                        keyStoreService.moveCertificateToNewRepository(Utils.getSelranixFolder(view.getContext()), senhaDigitada);
                        SharedPreferences.Editor prefs = getSharedPreferences(UPDATE_REPOSITORY, MODE_PRIVATE).edit();
                        prefs.putString(UPDATE_REPOSITORY, "S");
                        prefs.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    reative(senhaDigitada);
                    reinstallCertificate(senhaDigitada);
                }
                finish();
            }
        });
    }
}
