/*
 * Shows the transactions returned by RequestServices in a list and opens RequestActivity for the
 * one tapped. onActivityCreated wires the swipe-to-refresh container, binds a TransactionAdapter
 * to listTransactions and runs a first fetch. onRefresh clears the list and repeats the fetch
 * after a two-second delay on a Handler. Both fetch callbacks change listTransactions in place,
 * since it is the list handed to the adapter, and then notify the adapter instead of replacing the
 * list.
 */
package br.com.selranix.mobileid.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.request.RequestActivity;
import br.com.selranix.mobileid.request.TransactionAdapter;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.RequestServices;
import br.com.selranix.mobileidframework.services.modelo.RequestData;

import java.util.ArrayList;
import java.util.List;

public class ListTransactions extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {


    private RequestServices requestServices;
    private Context _context;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler handler = new Handler();
    private TransactionAdapter adapter;
    /**
     * Replaced once in onActivityCreated before the adapter is built. After that, the same
     * instance is only cleared and refilled.
     */
    private List<RequestData> listTransactions = new ArrayList<>();
    /**
     * Holds the latest delayed refresh so onPause can remove it if it has not run yet.
     */
    private Runnable runnable;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _context = getContext();

        requestServices = new RequestServices(_context, "YOUR_APPLICATION_TOKEN");

        try {
            // The swipe container is looked up in the hosting activity's layout, not in this
            // fragment's own view.
            mSwipeRefreshLayout = getActivity().findViewById(R.id.swipe_container_transactions);
            mSwipeRefreshLayout.setOnRefreshListener(this);

            listTransactions = new ArrayList<>();
            adapter = new TransactionAdapter(getActivity(), R.layout.list_transaction, listTransactions);
            setListAdapter(adapter);

            // On error, the list is left empty and the message is shown.
            requestServices.getTransactions(new BiConsumer<String, List<RequestData>>() {
                @Override
                public void accept(String errMessage, List<RequestData> requestDatas) {
                    listTransactions.clear();

                    if (errMessage == null) {
                        listTransactions.addAll(requestDatas);

                    } else {
                        Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG).show();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (RuntimeException error) {
            DialogMessage.showMessage(error.getMessage(), getActivity());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes listTransactions directly, which matches the rows because the adapter
        // was built on this list.
        RequestData requestData = listTransactions.get(position);

        Intent intent = new Intent(_context, RequestActivity.class);
        // The tapped transaction travels to RequestActivity as Bundle extras built by
        // RequestData.toBundle.
        intent.putExtras(requestData.toBundle());
        startActivity(intent);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending refresh stops a delayed fetch from starting after the fragment is
        // paused. A fetch already started still calls back.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onRefresh() {
        Toast.makeText(getContext(), "Obtendo transações pendentes...", Toast.LENGTH_SHORT).show();

        //Aqui acontece a atualização da lista
        runnable = new Runnable() {
            public void run() {

                // The list is emptied on screen before the fetch starts, so an error leaves it
                // empty.
                listTransactions.clear();
                adapter.notifyDataSetChanged();

                requestServices.getTransactions(new BiConsumer<String, List<RequestData>>() {
                    @Override
                    public void accept(String errMessage, List<RequestData> requestDatas) {

                        if (errMessage == null) {
                            listTransactions.clear();
                            listTransactions.addAll(requestDatas);
                        } else {
                            Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG).show();
                        }
                        adapter.notifyDataSetChanged();
                        // The spinner is stopped only here, whether the fetch succeeded or not.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        };

        // The fetch starts 2000 ms after the swipe. The runnable is stored first so onPause can
        // cancel it.
        handler.postDelayed(runnable, 2000);
    }

}
