/*
 * Builds the text of each transaction list row from a TransactionItem's type, status, verification
 * code, origin, system and date. The type code picks a localized label, then the status code picks
 * a format string that receives that label and the other fields; a verification code of "-1"
 * selects variants without the code. Each call inflates a new row, and any exception while filling
 * it is printed and the row is returned without the message.
 */
package br.com.selranix.mobileid.domain.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.domain.model.TransactionItem;

import java.util.List;

public class TransactionItemAdapter extends ArrayAdapter<TransactionItem> {

    private Context context;
    private List<TransactionItem> transactionItems;

    public TransactionItemAdapter(Context context, int resource, List<TransactionItem> transactionItems) {
        super(context, resource, transactionItems);
        this.context = context;
        this.transactionItems = transactionItems;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated before the try so a row is returned even when reading the item fails.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_transaction, null);

        try {
            TransactionItem transactionItem = transactionItems.get(position);
            String mensagem = "";
            String typeTransaction = "";

            // Type codes: A authentication, S signature, T authorization, V the
            // signature-without-verification label; any other code leaves the label empty in the
            // message. A null type throws NullPointerException from the string switch, caught
            // below.
            switch (transactionItem.getType()) {
                case "A":
                    typeTransaction = context.getString(R.string.transaction_authentication_type);
                    break;

                case "S":
                    typeTransaction = context.getString(R.string.transaction_signature_type);
                    break;

                case "T":
                    typeTransaction = context.getString(R.string.transaction_authorization_type);
                    break;

                case "V":
                    typeTransaction = context.getString(R.string.transaction_signature_no_verification);
                    break;
            }

            // Statuses A, X, F and N each have their own formats; any other status leaves the
            // message empty. Example: type "S", status "X", code "4821" formats
            // transaction_expired with the signature label, "4821", the system and the date.
            switch (transactionItem.getStatus()) {

                case "A":

                    // The comparison is called on the code, so a null verification code throws and
                    // is caught below.
                    if (!transactionItem.getVerificationCode().equals("-1")) {
                        // Here the system comes first and the type label second, unlike the X, F
                        // and N formats, which start with the type label.
                        mensagem = String.format(context.getString(R.string.request_plugin_list_transactions),
                                transactionItem.getSystem(), typeTransaction,
                                transactionItem.getVerificationCode(),
                                transactionItem.getTransactionDate());

                    } else {

                        // With no verification code, origin "direct" in any letter case picks the
                        // direct format; every other origin uses the desktop one.
                        if (transactionItem.getOrigin().equalsIgnoreCase("direct")) {

                            mensagem = String.format(context.getString(R.string.request_direct_list_transactions),
                                    transactionItem.getSystem(), typeTransaction,
                                    transactionItem.getTransactionDate());
                        } else {

                            mensagem = String.format(context.getString(R.string.request_desktop_list_transactions),
                                    transactionItem.getSystem(), typeTransaction,
                                    transactionItem.getTransactionDate());
                        }
                    }
                    break;

                case "X":

                    if (!transactionItem.getVerificationCode().equals("-1")) {
                        mensagem = String.format(context.getString(R.string.transaction_expired),
                                typeTransaction, transactionItem.getVerificationCode(),
                                transactionItem.getSystem(), transactionItem.getTransactionDate());
                    } else {
                        mensagem = String.format(context.getString(R.string.transaction_desktop_expired),
                                typeTransaction, transactionItem.getSystem(), transactionItem.getTransactionDate());
                    }
                    break;

                case "F":

                    if (!transactionItem.getVerificationCode().equals("-1")) {
                        mensagem = String.format(context.getString(R.string.transaction_finalized),
                                typeTransaction, transactionItem.getVerificationCode(),
                                transactionItem.getSystem(), transactionItem.getTransactionDate());
                    } else {
                        mensagem = String.format(context.getString(R.string.transaction_desktop_finalized),
                                typeTransaction, transactionItem.getSystem(), transactionItem.getTransactionDate());
                    }
                    break;

                case "N":

                    if (!transactionItem.getVerificationCode().equals("-1")) {
                        mensagem = String.format(context.getString(R.string.transaction_signed),
                                typeTransaction, transactionItem.getVerificationCode(),
                                transactionItem.getSystem(), transactionItem.getTransactionDate());
                    } else {
                        mensagem = String.format(context.getString(R.string.transaction_desktop_signed),
                                typeTransaction, transactionItem.getSystem(), transactionItem.getTransactionDate());
                    }
                    break;
            }

            TextView txtMensagem = view.findViewById(R.id.txtMensagem);
            txtMensagem.setText(mensagem);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
