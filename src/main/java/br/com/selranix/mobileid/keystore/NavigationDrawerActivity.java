package br.com.selranix.mobileid.keystore;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;

/**
 * Installs a certificate from the certificate folder: lists its .pfx and .p12 files.
 */
public class NavigationDrawerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        if (savedInstanceState == null) {
            // The list reads its folder from the registry index in its arguments.
            if (SourceFolderOptions.getFolders().isEmpty()) {
                SourceFolderOptions.addItem(new SourceFolderOptions.SourceFolder(0, "Selranix", SourceFolderOptions.DIRECTORY_DOCUMENTS));
            }
            FileKeyStoreListFragment list = new FileKeyStoreListFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(FileKeyStoreListFragment.STATE_ACTIVATED_POSITION, 0);
            list.setArguments(arguments);
            getFragmentManager().beginTransaction().add(R.id.container, list).commit();
        }
    }
}
