/*
 * Hosts the main screen: four action-bar tabs kept in step with a ViewPager whose pages come from
 * SectionsPagerAdapter, plus click handlers that start issuance, renewal or a .pfx import.
 * Selecting a tab moves the pager, and swiping a page selects the matching tab, so each follows
 * the other. An import runs from goImportar through the system picker to onActivityResult and then
 * importCertificate. importCertificate copies the document into a temp file held in the tempfile
 * field and hands it to CertisignerServices, and the callback settles that file. When the issuance
 * or renewal activities return RESULT_OK, the tabs are refreshed through refreshTabs.
 */
package br.com.selranix.mobileid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import br.com.selranix.mobileid.keystore.CertFileImportIntermediateViews;
import br.com.selranix.mobileid.presentation.ui.activities.ConfigurationTabFragment;
import br.com.selranix.mobileid.presentation.ui.activities.IdentitiesTabFragment;
import br.com.selranix.mobileid.presentation.ui.activities.NewCertificateTabFragment;
import br.com.selranix.mobileid.presentation.ui.activities.TransactionsTabFragment;
import br.com.selranix.mobileid.settings.CertificateRenew;
import br.com.selranix.mobileid.settings.SettingsActivity;
import br.com.selranix.mobileid.utils.Utils;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;
import br.com.selranix.mobileidframework.services.modelo.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MainActivityTabbed2 extends AppCompatActivity implements ActionBar.TabListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult, where a RESULT_OK
     * reply under any of the three refreshes the tabs.
     */
    public static final int IMPORTAR_ACTIVITY = 1;
    public static final int EMISSAO_ACTIVITY = 2;
    public static final int RENOVAR_ACTIVITY = 3;
    /**
     * Subfolder name under the app's external files directory that writeFileContent copies picked
     * documents into.
     */
    public static final String FILE_BROWSER_CACHE_DIR = "Certsign";

    /**
     * Differs from the request codes above, so an issuance or renewal result is not taken for a
     * file pick.
     */
    private static final int PICK_PFX_FILE = 4;

    /**
     * Both are assigned in onCreate, so tab and page callbacks rely on onCreate having already
     * run.
     */
    SectionsPagerAdapter sectionsPagerAdapter;
    ViewPager viewPager;

    /**
     * Keeps the second tab built in onCreate.
     */
    private ActionBar.Tab tab;
    /**
     * Temp copy of the most recently picked .pfx, set by importCertificate and cleared or renamed
     * by the two helpers below. Only one file is tracked, so a new import replaces the reference.
     */
    private File tempfile;

    /**
     * Deletes only when the field is set and the file is present, so calling it before any import
     * or a second time does nothing.
     */
    private void clearTempFiles() {
        if(tempfile != null && tempfile.exists()) {
            tempfile.delete();
        }
    }

    /**
     * Renames the temp file, keeping its tmp_<uuid>.pfx name, into the directory given by
     * getBaseContext().getFilesDir().
     */
    private void copyTempFileToSelraNixFolder() {
        if(tempfile != null && tempfile.exists()) {
            String name = tempfile.getName();
            String baseDirectory =  getBaseContext().getFilesDir().getAbsolutePath();
            tempfile.renameTo(new File(baseDirectory + "/" + name));
        }
    }

    /**
     * Queries the provider for the Uri's row and reads OpenableColumns.DISPLAY_NAME from the first
     * row. Returns null when there is no cursor or no row, and try-with-resources closes the
     * cursor.
     */
    @Nullable
    private String getFileDisplayName(Uri uri) {
        String displayName = null;
        ContentResolver contentResolver = getContentResolver();
        try (Cursor cursor = contentResolver.query(uri, null, null,
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                System.out.println("Display Name {}" + displayName);
            }
        }
        return displayName;
    }

    /**
     * Copies the picked document into a private temp file, because importarCertificado takes a
     * File rather than a Uri. The callback reports the outcome, deletes the temp copy and returns
     * to the first tab.
     */
    private void importCertificate(Uri uri) {
        // Any failure while opening, copying or starting the import falls into the catch below.
        try {
            ContentResolver contentResolver = getContentResolver();
            InputStream stream = contentResolver.openInputStream(uri);

            // A random UUID gives each copy a distinct name inside the app's internal files
            // directory.
            String tempname = getFilesDir().getAbsolutePath() + "/tmp_" + UUID.randomUUID().toString() + ".pfx";

            tempfile = new File(tempname);
            FileOutputStream fileOutputStream = new FileOutputStream(tempfile);

            // Copies in 8 KiB chunks until read stops returning a positive count, which happens at
            // end of stream.
            byte[] buffer = new byte[8 * 1024];
            int length;

            while ((length = stream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }

            // The output is closed before the import begins, so tempfile holds the full content
            // when importarCertificado reads it.
            fileOutputStream.close();
            stream.close();

            // Captured for the anonymous callback, where this would mean the BiConsumer.
            final AppCompatActivity mainActivity = this;
            // Indeterminate dialog that stays up until the callback dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.registering_id), true);

            CertFileImportIntermediateViews passwordView = new CertFileImportIntermediateViews(this);

            CertisignerServices certisignerServices = new CertisignerServices(this, "YOUR_APP_ID");
            certisignerServices.importarCertificado(tempfile, passwordView, new BiConsumer<Boolean, String>() {
                @Override
                public void accept(Boolean certificateImported, String message) {

                    // On success the message is inserted into the success string; on failure it is
                    // shown as it is.
                    if (certificateImported) {
                        copyTempFileToSelraNixFolder();
                        Toast.makeText(mainActivity, String.format(getString(R.string.certificate_imported_success), message), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
                    }

                    // Runs after both outcomes, so the temp copy is dealt with whether or not the
                    // import succeeded.
                    clearTempFiles();
                    progressDialog.dismiss();
                    // The tabs are refreshed on failure too.
                    refreshTabs();
                }
            });
        }
        catch (Exception ex) {
            // Removes whatever part of the temp copy was written before the failure, then shows a
            // generic alert.
            clearTempFiles();
            Utils.alert(this, getString(R.string.cert_not_imported));
        }
    }

    /**
     * Starts a plain document picker limited to PKCS#12 files, with no chooser and no initial
     * folder, and its result comes back under PICK_PFX_FILE.
     */
    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-pkcs12");
        startActivityForResult(intent, PICK_PFX_FILE);
    }

    /**
     * Asks for read and persistable grants, suggests the public Downloads folder as the starting
     * place, and limits the type to application/x-pkcs12. The request is then wrapped in a chooser
     * titled with the given text, and the pick arrives in onActivityResult under PICK_PFX_FILE.
     */
    private void performFileSearch(String title) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
        intent.setType("application/x-pkcs12");
        String[] mimeTypes = {"application/x-pkcs12"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // Choose a file using the Storage Access Framework
        Intent i = Intent.createChooser(intent, title);
        // The MIME filter is set on the chooser intent as well as on the wrapped request.
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(i, PICK_PFX_FILE);
    }

    /**
     * Copies the document to <external files dir>/Certsign/<display name> and returns that path.
     * Returns null when the provider gives no stream or the folder cannot be created. Only
     * CopyFileToAppDirTask calls it, from its background step.
     */
    private String writeFileContent(Uri fileUri) throws IOException {
        InputStream selectedFileInputStream = getContentResolver().openInputStream(fileUri);
        if (selectedFileInputStream != null) {
            File cacheDir = new File(this.getExternalFilesDir(null), FILE_BROWSER_CACHE_DIR);
            boolean isCacheDirAvailable = cacheDir.exists();
            //In case if cache Dir for app is not available
            if (!isCacheDirAvailable) {
                // mkdirs also creates missing parents; on failure the open input stream is closed
                // before returning null.
                boolean cacheDircreated = cacheDir.mkdirs();
                if (!cacheDircreated) {
                    selectedFileInputStream.close();
                    return null;
                }
            }
            // A null display name is concatenated as the text null, giving the path
            // .../Certsign/null.
            String filePath = cacheDir.getAbsolutePath() + "/" + getFileDisplayName(fileUri);
            // FileOutputStream truncates by default, so an earlier file with the same display name
            // is overwritten.
            OutputStream selectedFileOutPutStream = new FileOutputStream(filePath);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = selectedFileInputStream.read(buffer)) > 0) {
                selectedFileOutPutStream.write(buffer, 0, length);
            }
            selectedFileOutPutStream.flush();
            selectedFileOutPutStream.close();
            return filePath;
        }
        return null;
    }


    /**
     * Click handler; a RESULT_OK reply under EMISSAO_ACTIVITY refreshes the tabs.
     */
    public void goEmissao(View view) {
        final Intent intent = new Intent(this, EmissaoInicio.class);
        startActivityForResult(intent, EMISSAO_ACTIVITY);
    }

    /**
     * Click handler that opens the PKCS#12 chooser with a fixed Portuguese title.
     */
    public void goImportar(View view) {
        performFileSearch("Selecione um arquivo.");
    }

    /**
     * Looks up device certificates of identity type cpf. With none, it offers to open a store page
     * or cancel; otherwise it starts CertificateRenew for a result.
     */
    public void goRenovacao(View view) {

        final IKeyStoreService keyStoreService = new KeyStoreServiceFactory(this, "YOUR_APP_ID").newInstanceOfDeviceKeyStoreService(null);
        Metadata metadata = new Metadata();
        metadata.setIdentityType("cpf");
        List<CSCertificate> certificados = keyStoreService.getCertificates(getBaseContext(), metadata, true);

        // With an empty list, the cancel button and a dismissal by back press or outside tap both
        // show the same not-renewed toast.
        if (certificados.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_dialog_buy_cert_title)
                    .setMessage(R.string.message_buy_cert)
                    .setPositiveButton(R.string.alert_dialog_buy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // market: Uri opened with ACTION_VIEW; if no app can handle it, the
                            // ActivityNotFoundException is only logged.
                            Uri uri = Uri.parse("market://details?id=com.example.walletapp");
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException e) {
                                Log.e(MainActivityTabbed2.class.getSimpleName(), "Não foi possível abrir a playstore", e);
                            }
                        }
                    }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getBaseContext(), getApplicationContext().getString(R.string.cert_not_renewed), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(getBaseContext(), getApplicationContext().getString(R.string.cert_not_renewed), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            }).create().show();
        } else {
            // RENOVAR_ACTIVITY sends the reply to the refresh branch of onActivityResult.
            final Intent intent = new Intent(view.getContext(), CertificateRenew.class);
            startActivityForResult(intent, RENOVAR_ACTIVITY);
        }
    }

    /**
     * A picked Uri goes to importCertificate, and a cancel or a missing Uri shows an alert.
     * Issuance and renewal replies refresh the tabs only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // This check and the next are separate ifs rather than else-if; no request code matches
        // both.
        if (requestCode == PICK_PFX_FILE) {
            if (resultCode == RESULT_OK) {
                if (resultData != null && resultData.getData()!=null) {
                    Uri uri = resultData.getData();
                    importCertificate(uri);
                } else {
                    Utils.alert(this, "File uri not found {}");
                }
            } else {
                Utils.alert(this, "User cancelled file browsing {}");
            }
        }
        if (requestCode == IMPORTAR_ACTIVITY || requestCode == EMISSAO_ACTIVITY || requestCode == RENOVAR_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                refreshTabs();
            }
        }
    }

    /**
     * Selecting tab 3 and then tab 0 forces onTabSelected for tab 0. Selecting the current tab
     * directly would only reach the empty onTabReselected, so tab 0 would not be re-entered when
     * already showing.
     */
    private void refreshTabs() {
        getSupportActionBar().setSelectedNavigationItem(3);
        getSupportActionBar().setSelectedNavigationItem(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity_tabbed2);

        final ActionBar actionBar = getSupportActionBar();

        // Tab navigation mode has to be set before tabs are added below.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        // Swipes select the matching tab, and onTabSelected sets the pager item, so tab and page
        // follow each other.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Tabs are added in the order of the adapter's pages 0 to 3, because onTabSelected uses
        // the tab position directly as the page index.
        actionBar.addTab(actionBar.newTab().setText("Identidades").setTabListener(this)
                .setCustomView(getLayoutInflater().inflate(R.layout.layout_tab_icon_identidade, null)));
        tab = actionBar.newTab().setText("Histórico").setTabListener(this)
                .setCustomView(getLayoutInflater().inflate(R.layout.layout_tab_icon_transacoes, null));
        actionBar.addTab(tab);
        actionBar.addTab(actionBar.newTab().setText("Novo").setTabListener(this)
                .setCustomView(getLayoutInflater().inflate(R.layout.layout_tab_icon_novo, null)));
        actionBar.addTab(actionBar.newTab().setText("Configuracoes").setTabListener(this)
                .setCustomView(getLayoutInflater().inflate(R.layout.layout_tab_icon_configuracoes, null)));

        // A caller can choose the starting tab through the int extra tab_id. If extras exist
        // without that key, getInt returns 0, which selects the first tab.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            actionBar.setSelectedNavigationItem(extras.getInt("tab_id"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; settings open through showSettingsButton.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps page 0 to identities, 1 to transactions, 2 to new certificate and any other index
         * to configuration. Each newInstance gets a number derived from the position: 0 gives 3, 1
         * gives 2, 2 gives 4 and 3 gives 7.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 0) {
                return IdentitiesTabFragment.newInstance(position + 3);
            } else if (position == 1) {
                return TransactionsTabFragment.newInstance(position + 1);
            } else if (position == 2) {
                return NewCertificateTabFragment.newInstance(position + 2);
            } else {
                return ConfigurationTabFragment.newInstance(position + 4);
            }
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale; only positions 0 to 2 have one, and
            // position 3 returns null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * For tab 0 it also calls refreshDrawableState on the pager, which is the step refreshTabs
     * reaches by returning to tab 0.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());
        if (tab.getPosition() == 0) {
            viewPager.refreshDrawableState();
        }
    }

    /**
     * No work on unselect or reselect, so reselecting the current tab changes nothing.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Help and settings are started without expecting a result.
     */
    public void showHelpButton(View view) {
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void showSettingsButton(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Runs writeFileContent for a Uri on a background thread. A progress dialog shows from
     * onPreExecute until onPostExecute, both on the main thread, and the outcome is only printed.
     */
    @SuppressLint("StaticFieldLeak")
    private class CopyFileToAppDirTask extends AsyncTask<Uri, Void, String> {

        private ProgressDialog mProgressDialog = new ProgressDialog(MainActivityTabbed2.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setMessage("Please Wait..");
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Uri... uris) {
            try {
                // Only the first Uri is copied, and an IOException yields null, which
                // onPostExecute reports as a failure.
                return writeFileContent(uris[0]);
            } catch (IOException e) {
                System.out.println("Failed to copy file {}" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String cachedFilePath) {
            mProgressDialog.dismiss();
            if (cachedFilePath != null) {
                System.out.println("Cached file path {}" + cachedFilePath);
            } else {
                System.out.println( "Writing failed {}");
            }
        }
    }
}
