/*
 * Adapts CertificateItem rows into views from the given layout, and each row shows the
 * certificate's common name and a card image. getView looks up the certificate's server metadata
 * and uses its card file when that file exists on disk. Otherwise it picks a default card from the
 * certificate's subject.
 */
package br.com.selranix.mobileid.request;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.services.MetadataServices;
import br.com.selranix.mobileidframework.services.modelo.Metadata;

/**
 * Shows each certificate as its card: the server's card image once the certificate is registered,
 * else the inactive e-CPF or e-CNPJ card.
 */
public class CertificateAdapter extends ArrayAdapter<CertificateItem> {
    private final int resource;

    public CertificateAdapter(Context context, int resource, List<CertificateItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and only a missing view inflates the layout passed to the
        // constructor.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        CSCertificate certificate = getItem(position).getCertificate();
        ((TextView) view.findViewById(R.id.txtName)).setText(certificate.getCommonName());

        ImageView card = view.findViewById(R.id.bgCertificado);
        Metadata metadata = new MetadataServices(getContext()).getMetadataForCertificate(certificate.getCert());
        File cardFile = metadata != null ? metadata.getCardFileName(getContext()) : null;
        if (cardFile != null && cardFile.exists()) {
            card.setImageURI(Uri.fromFile(cardFile));
        } else {
            // A subject containing "e-cpf", in any case, gets the inactive e-CPF card, and every
            // other subject gets the inactive e-CNPJ one.
            String subject = certificate.getCert().getSubjectDN().toString().toLowerCase();
            card.setImageResource(subject.contains("e-cpf") ? R.drawable.ecpf_inativo : R.drawable.ecnpj_inativo);
        }
        return view;
    }
}
