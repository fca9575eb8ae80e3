/*
 * Turns a list of ConfigurationItem objects into list rows showing title, name and description,
 * hiding the title when it is null or empty. getView inflates a new row on each call instead of
 * reusing convertView, reading the item at the position from the same list given to the
 * ArrayAdapter superclass.
 */
package br.com.selranix.mobileid.domain.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.domain.model.ConfigurationItem;

import java.util.List;

public class ConfigurationItemAdapter extends ArrayAdapter<ConfigurationItem> {

    private Context context;
    private List<ConfigurationItem> configurationItems;

    public ConfigurationItemAdapter(Context context, int resource, List<ConfigurationItem> configurationItems) {
        super(context, resource, configurationItems);
        this.context = context;
        this.configurationItems = configurationItems;
    }

    /**
     * Inflating with a null parent means the root layout parameters from the row XML are not
     * applied.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ConfigurationItem configItem = configurationItems.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_configuration_item, null);

        TextView title = view.findViewById(R.id.txtTitle);
        TextView name = view.findViewById(R.id.txtName);
        TextView description = view.findViewById(R.id.txtDescription);

        if (configItem.getTitle() != null && !configItem.getTitle().isEmpty()) {
            title.setText(configItem.getTitle());

        } else {

            title.setVisibility(View.GONE);
        }


        name.setText(configItem.getName());
        description.setText(configItem.getDescription());

        return view;
    }

}
