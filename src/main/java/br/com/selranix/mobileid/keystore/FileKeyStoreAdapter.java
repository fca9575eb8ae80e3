/*
 * Adapter that shows each FileKeyStoreItem as a row with the file's name and its last-modified
 * time as a localized day, month and year. Rows are read from the same list that is handed to
 * ArrayAdapter.
 */
package br.com.selranix.mobileid.keystore;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.selranix.mobileid.R;

import java.util.List;
import java.util.Locale;

public class FileKeyStoreAdapter extends ArrayAdapter<FileKeyStoreItem> {

    private Context context;
    private List<FileKeyStoreItem> objects;

    public FileKeyStoreAdapter(Context context, int textViewResourceId, List<FileKeyStoreItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FileKeyStoreItem item = objects.get(position);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so a long list
        // inflates a layout for every row it shows.
        View v = li.inflate(R.layout.list_file_keystore, null);

        ((TextView) v.findViewById(R.id.textName)).setText(item.getFile().getName());
        ((TextView) v.findViewById(R.id.textDate)).setText(DateFormat.format(
                DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd MMM yyyy"),
                item.getFile().lastModified()).toString());

        return v;
    }
}
