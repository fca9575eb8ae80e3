/*
 * Lists the .pfx and .p12 files of one directory and hands the clicked file to the certificate
 * import service. onCreate builds the list only when the fragment arguments hold
 * STATE_ACTIVATED_POSITION. It reads the directory from Utils.getSelranixFolder, falls back to the
 * activity's internal files directory, and shows a toast for each missing, unreadable or
 * unwritable case without stopping. The checked row survives recreation through
 * onSaveInstanceState and onViewCreated. When the import service answers, the progress dialog
 * closes and the host activity finishes with RESULT_OK.
 */
package br.com.selranix.mobileid.keystore;

import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.utils.Utils;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.CertisignerServices;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment showing the .pfx/.p12 files found in the certificate folder.
 * Clicking an item imports that certificate.
 */
public class FileKeyStoreListFragment extends ListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. The same key is read from the fragment arguments.
     */
    public static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The currently activated list item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Rows in the same order the adapter shows them, so onListItemClick can map a clicked position
     * straight back to its file; filled once in onCreate.
     */
    private List<FileKeyStoreItem> listKsFilesItem = new ArrayList<>();

    /**
     * Checks the item at the given position, or unchecks the current one when
     * the position is invalid.
     */
    private void setActivatedPosition(int position) {
        // On INVALID_POSITION the row to uncheck is the one still stored in mActivatedPosition,
        // which is why the field is overwritten only after this branch.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must not be null here; without the key no adapter is set and the list
        // stays empty.
        if (getArguments().containsKey(STATE_ACTIVATED_POSITION)) {

            int selectedFolderOptionIndex = getArguments().getInt(STATE_ACTIVATED_POSITION);

            // The index read from the arguments must lie within SourceFolderOptions.getFolders(),
            // otherwise get throws IndexOutOfBoundsException.
            SourceFolderOptions.SourceFolder selectedFolder = SourceFolderOptions.getFolders().get(selectedFolderOptionIndex);

            File selectedDirectory = new File(Utils.getSelranixFolder(this.getActivity()));

            // If the configured folder is missing, the app's internal files directory is scanned
            // instead.
            if (!selectedDirectory.exists()) {
                selectedDirectory = this.getActivity().getFilesDir();
            }

            // Pasta raiz de leitura de certificado p12
            if (!selectedDirectory.exists()) {
                Toast.makeText(this.getActivity(), "Nao existe a pasta :" + selectedDirectory.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            // The permission toasts only warn; the scan below still runs.
            if (!selectedDirectory.canRead()) {
                Toast.makeText(this.getActivity(), "Sem permissão de leiura na pasta :" + selectedDirectory.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            if (!selectedDirectory.canWrite()) {
                Toast.makeText(this.getActivity(), "Sem permissão de gravação na pasta :" + selectedDirectory.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }

            // The extension test lowercases the name first, so names such as ID.PFX or cert.P12
            // match as well.
            File[] pfxFileList = selectedDirectory.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.getName().toLowerCase().endsWith(".pfx") || pathname.getName().toLowerCase().endsWith(".p12");
                }
            });

            if (pfxFileList != null) {
                // The item id is the index in the raw listing, not in listKsFilesItem, so ids can
                // skip numbers: for [a.pfx as a directory, b.p12] the single item gets id 1.
                for (int i = 0; i < pfxFileList.length; i++) {
                    if (pfxFileList[i].isFile()) {
                        listKsFilesItem.add(new FileKeyStoreItem(i, pfxFileList[i]));
                    }
                }
            }

            // The adapter is built over the same listKsFilesItem instance that onListItemClick
            // reads.
            FileKeyStoreAdapter adapter = new FileKeyStoreAdapter(getActivity(),
                    R.layout.list_file_keystore, listKsFilesItem);
            setListAdapter(adapter);
        }


    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_file_keystore_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The clicked position indexes listKsFilesItem directly, relying on the adapter showing
        // that list in the same order.
        FileKeyStoreItem item = listKsFilesItem.get(position);

        final Activity activity = getActivity();
        // The indeterminate dialog stays up until the import callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", getString(R.string.registering_id), true);
        CertFileImportIntermediateViews intermediateViews = new CertFileImportIntermediateViews(activity);
        CertisignerServices service = new CertisignerServices(activity, "YOUR_APP_ID");
        service.importarCertificado(item.getFile(), intermediateViews, new BiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean status, String message) {
                if (status) {
                    // On success the service's message is formatted into
                    // certificate_imported_success; on failure it is shown as the service returned
                    // it.
                    message = String.format(getString(R.string.certificate_imported_success), message);
                }

                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                progressDialog.dismiss();

                // The result code is RESULT_OK for both outcomes, so callers learn success or
                // failure only from the toast.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a real position, so onViewCreated's containsKey check skips
        // the restore otherwise.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

}
