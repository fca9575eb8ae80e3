/*
 * Adapts pending RequestData items into rows of the given layout. Each row shows the request id's
 * warning text in txtMensagem, recomputed on every bind from the adapter's context.
 */
package br.com.selranix.mobileid.request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.services.modelo.RequestData;

/**
 * Shows each pending request with its warning text, e.g. "system asks for a signature".
 */
public class TransactionAdapter extends ArrayAdapter<RequestData> {
    private final int resource;

    public TransactionAdapter(Context context, int resource, List<RequestData> requests) {
        super(context, resource, requests);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and a new row is inflated from the constructor's layout only
        // when none is given.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ((TextView) view.findViewById(R.id.txtMensagem))
                .setText(getItem(position).getRequestID().getWarningMessageString(getContext()));
        return view;
    }
}
