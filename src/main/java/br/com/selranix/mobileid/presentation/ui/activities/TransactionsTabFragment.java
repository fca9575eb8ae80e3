/*
 * Shows the user's transaction history with date, type and pending filters, fetching it page by
 * page in the background. A search, a swipe refresh or loadDefaultTransaction resets the shared
 * list and page counters. loadTransactions then converts the dates and filters and starts
 * GetTransactionsTask. Results come back as a broadcast that transactionsReceiver parses into
 * listTransactions before rebinding the adapter; the receiver is registered in onCreate and
 * unregistered in onDestroy. Scrolling near the end of a full page requests the next page, which
 * is appended to the same list. Tapping a pending item opens RequestActivity, and an OK result
 * from it finishes the host activity.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.selranix.mobileid.DialogMessage;
import br.com.selranix.mobileid.R;
import br.com.selranix.mobileid.domain.adapters.TransactionItemAdapter;
import br.com.selranix.mobileid.domain.model.TransactionItem;
import br.com.selranix.mobileid.request.RequestActivity;
import br.com.selranix.mobileid.threading.GetTransactionsTask;
import br.com.selranix.mobileidframework.notification.DeviceService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsTabFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the section number; nothing in this class reads
     * it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Rebuilt over listTransactions each time a page arrives or the list is cleared, rather than
     * being told about changes.
     */
    private TransactionItemAdapter adapter;
    private ListView lstTransactions;
    private TextView tvDateFrom;
    private TextView tvDateTo;
    private Spinner spnType;
    private RadioButton rbtPending;
    /**
     * Blocking spinner shown by showAnimation for searches and next-page loads. hideAnimation
     * dismisses it when a broadcast arrives.
     */
    private ProgressDialog progressDialog;
    private LinearLayout emptyStateContainer;
    private TextView emptyStateTitle;
    private TextView emptyStateMessage;
    /**
     * Accumulates every page received since the last clearData. The receiver appends to it, the
     * item click listener indexes it by position, and the scroll listener compares its size to the
     * page boundary to decide whether more pages may exist.
     */
    private List<TransactionItem> listTransactions = new ArrayList<>();

    /**
     * Items requested per page. With 20, page n is full when the list holds (n + 1) * 20 items.
     */
    private int pageSize = 20;
    /**
     * Zero-based page index sent with each request. Only the scroll listener increments it, and
     * clearData resets it.
     */
    private int currentPage = 0;
    /**
     * Position of the first visible row when the next page was requested. It is used to restore
     * the scroll position after the adapter is rebuilt.
     */
    private int firstListItem = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Lista os eventos de click
     */
    private View.OnClickListener OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                // A new search discards earlier pages, starts again at page 0, and shows the
                // blocking spinner until the broadcast arrives.
                case R.id.btnSearch:
                    clearData();
                    showAnimation();
                    loadTransactions();
                    break;
                // Both the button and the text view open the picker for the same field.
                case R.id.btnDateFrom:
                case R.id.tvDateFrom:
                    setDateFrom();
                    break;
                case R.id.btnDateTo:
                case R.id.tvDateTo:
                    setDateTo();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Notificação de eventos de transação
     */
    private final BroadcastReceiver transactionsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The spinner and the swipe indicator are stopped for every delivered broadcast,
            // before the action or payload is checked.
            hideAnimation();

            if (intent.getAction().equalsIgnoreCase(GetTransactionsTask.ACTION_GET_TRANSACTIONS)) {
                try {
                    final String error = "error";
                    final String jsonArrayTransactions = intent.getStringExtra("transaction_list");

                    // The task signals failure by sending the literal string "error" instead of a
                    // JSON array. Anything else is parsed as an array of transaction objects.
                    if (!jsonArrayTransactions.equals(error)) {
                        JSONArray array = new JSONArray(jsonArrayTransactions);

                        // Each object must have all nine keys read below. A missing key throws
                        // JSONException, which jumps to the catch and shows the empty state.
                        for (int i = 0; i < array.length(); i ++) {
                            final String requestCode = "requestCode";
                            final String origin = "origin";
                            final String type = "requestType";
                            final String sourceApp = "requestSourceAppName";
                            final String verificationCode = "verificationCode";
                            final String identityCode = "identityCode";
                            final String identityType = "identityType";

                            final String transactionDate = "dataModificacao";
                            final String status = "status";

                            TransactionItem item = new TransactionItem();
                            JSONObject jsonObject = (JSONObject) array.get(i);

                            item.setRequestCode(jsonObject.getString(requestCode));

                            item.setOrigin(jsonObject.getString(origin));
                            item.setType(jsonObject.getString(type));
                            item.setSystem(jsonObject.getString(sourceApp));
                            item.setVerificationCode(jsonObject.getString(verificationCode));
                            item.setIdentityCode(jsonObject.getString(identityCode));
                            item.setIdentityType(jsonObject.getString(identityType));

                            item.setTransactionDate(jsonObject.getString(transactionDate));
                            item.setStatus(jsonObject.getString(status));

                            // Items are appended, so consecutive pages build one growing list
                            // until clearData empties it.
                            listTransactions.add(item);
                        }

                        // The fragment may already be detached when the broadcast arrives; in that
                        // case the list view is not touched.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Replacing the adapter with a new one over the whole list
                                    // resets the scroll position, so setSelection below moves it
                                    // back to firstListItem.
                                    adapter = new TransactionItemAdapter(getActivity(), R.layout.list_transaction, listTransactions);
                                    lstTransactions.setAdapter(adapter);

                                    // An empty result shows the empty state. The item and scroll
                                    // listeners are only attached when there is at least one item.
                                    if (listTransactions.isEmpty()) {
                                        showEmptyState();
                                    } else {
                                        hideEmptyState();
                                        lstTransactions.setSelection(firstListItem);

                                        lstTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                                                // position is used directly as an index into
                                                // listTransactions.
                                                TransactionItem item = listTransactions.get(position);

                                                String typePending = "A";

                                                // Only items with status "A", the same code
                                                // loadTransactions sends for the pending filter,
                                                // open a request; taps on other items do nothing.
                                                if (item.getStatus().equals(typePending)) {
                                                    final String origin = "origin";
                                                    final String type = "requestType";
                                                    final String sourceApp = "requestSourceAppName";
                                                    final String requestCode = "requestCode";
                                                    final String verificationCode = "verificationCode";
                                                    final String identityCode = "identityCode";
                                                    final String identityType = "identityType";
                                                    int response = 0;

                                                    // The seven fields are passed under the same keys
                                                    // the server JSON used for them.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(origin, item.getOrigin());
                                                    bundle.putString(type, item.getType());
                                                    bundle.putString(sourceApp, item.getSystem());
                                                    bundle.putString(requestCode, item.getRequestCode());
                                                    bundle.putString(verificationCode, item.getVerificationCode());
                                                    bundle.putString(identityCode, item.getIdentityCode());
                                                    bundle.putString(identityType, item.getIdentityType());

                                                    Intent intent = new Intent(context, RequestActivity.class);
                                                    intent.putExtras(bundle);
                                                    // Started with request code 0. onActivityResult does
                                                    // not check the code, so any RESULT_OK from this
                                                    // activity finishes the host activity.
                                                    startActivityForResult(intent, response);
                                                }
                                            }
                                        });

                                        lstTransactions.setOnScrollListener(new AbsListView.OnScrollListener() {
                                            @Override
                                            public void onScrollStateChanged(final AbsListView view, final int scrollState) {}

                                            @Override
                                            public void onScroll(final AbsListView view, final int firstVisibleitem, final int visibleItemCount,
                                                                 final int totalItemCount) {
                                                // Example with pageSize 20 on page 0: once 20 items
                                                // are loaded, showing rows 10 to 15 gives lastitem
                                                // 16. That reaches 20 - 5 = 15, so page 1 is
                                                // requested. If a page returns fewer than 20 items,
                                                // the size no longer equals the boundary and loading
                                                // stops.
                                                int lastitem = firstVisibleitem + visibleItemCount;
                                                int offset = 5;

                                                // Skipped while the top row is visible, so laying
                                                // out the first rows does not trigger a load by
                                                // itself.
                                                if (firstVisibleitem > 0) {
                                                    // Requiring the size to equal the full-page count
                                                    // exactly also blocks repeat requests. After
                                                    // currentPage becomes 1 the boundary is 40 while the
                                                    // list still holds 20, so further scroll events are
                                                    // ignored until the next page arrives.
                                                    if (listTransactions.size() == (((currentPage + 1) * pageSize))) {
                                                        if (lastitem >= (((currentPage + 1) * pageSize) - offset)) {
                                                            currentPage += 1;
                                                            firstListItem = firstVisibleitem;
                                                            showAnimation();
                                                            loadTransactions();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        // On the failure marker the error message is shown and the list switches
                        // to the empty state.
                        DialogMessage.showMessage(getString(R.string.transaction_error_getting_data), getActivity(), Boolean.FALSE);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showEmptyState();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // A malformed payload is logged and treated like an empty result.
                    e.printStackTrace();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEmptyState();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Limpa a lista de transações
     */
    private void clearData() {
        // Resets paging to the first page and empties the shared list, then binds a new adapter so
        // the list view shows nothing until results arrive. lstTransactions must already be bound.
        currentPage = 0;
        firstListItem = 0;
        listTransactions.clear();
        adapter = new TransactionItemAdapter(getActivity(), R.layout.list_transaction, listTransactions);
        lstTransactions.setAdapter(adapter);
    }

    /**
     * Cria os controles da aplicação
     */
    private void createControls(View rootView) {
        // Binds the filter controls and wires their listeners. spnType must be bound here before
        // loadTransactions runs, since it reads the selected position.
        Button btnDateFrom = rootView.findViewById(R.id.btnDateFrom);
        Button btnDateTo = rootView.findViewById(R.id.btnDateTo);
        Button btnSearch = rootView.findViewById(R.id.btnSearch);
        TextView tvDateFromText = rootView.findViewById(R.id.tvDateFrom);
        TextView tvDateToText = rootView.findViewById(R.id.tvDateTo);
        spnType = rootView.findViewById(R.id.spnType);
        rbtPending = rootView.findViewById(R.id.rbtPending);

        btnDateFrom.setOnClickListener(OnClickListener);
        btnDateTo.setOnClickListener(OnClickListener);
        btnSearch.setOnClickListener(OnClickListener);

        tvDateFromText.setOnClickListener(OnClickListener);
        tvDateToText.setOnClickListener(OnClickListener);

        List<String> spinnerArray =  new ArrayList<>();

        // Spinner positions 0 to 3 map to the type codes chosen in loadTransactions: empty for
        // all, then "S", "A" and "T".
        spinnerArray.add("Todos");
        spinnerArray.add("Assinatura");
        spinnerArray.add("Autenticação");
        spinnerArray.add("Autorização");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            getActivity(), android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnType.setAdapter(adapter);

        this.mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_container_transactions);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh restarts at page 0 without the blocking dialog and uses the swipe
                // indicator instead, which hideAnimation turns off when the broadcast arrives.
                clearData();
                loadTransactions();

            }
        });
    }

    /**
     * Esconde a animação próxima de nova lista de solicitação pendente
     */
    private void hideAnimation() {
        // progressDialog is null until the first showAnimation, for example when the first load
        // came from a swipe refresh.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // mSwipeRefreshLayout is set in createControls, so this needs onCreateView to have run.
        this.mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Esconde estado vazio e mostra lista de transações
     */
    private void hideEmptyState() {
        if (emptyStateContainer != null) {
            emptyStateContainer.setVisibility(View.GONE);
            if (lstTransactions != null) {
                lstTransactions.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Carrega a lista de transações da API
     */
    private void loadTransactions() {

        // The date fields hold dd/MM/yyyy text written by the pickers. Each non-empty one is
        // rewritten as year-month-day, with the month taken from Calendar's zero-based value plus
        // one and no zero padding. For example, month index 2 and day 5 give the segments "3" and
        // "5".
        String dateFrom = this.tvDateFrom.getText().toString();
        String dateTo = this.tvDateTo.getText().toString();

        // An empty field is sent as an empty string.
        if (!dateFrom.equals("")) {
            try {
                SimpleDateFormat formatUi = new SimpleDateFormat("dd/MM/yyyy");
                Calendar c = Calendar.getInstance();
                String month;
                String day;

                c.setTime(formatUi.parse(dateFrom));

                month = String.valueOf(c.get(Calendar.MONTH) + 1);
                day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

                dateFrom = String.valueOf(c.get(Calendar.YEAR) + "-" + month + "-" + day);

            } catch (ParseException e) {
                // If the text does not parse, the original dd/MM/yyyy text is sent unchanged.
                e.printStackTrace();
            }
        }

        // Same conversion as for the start date.
        if (!dateTo.equals("")) {
            try {
                SimpleDateFormat formatUi = new SimpleDateFormat("dd/MM/yyyy");
                Calendar c = Calendar.getInstance();
                String month;
                String day;

                c.setTime(formatUi.parse(dateTo));

                month = String.valueOf(c.get(Calendar.MONTH) + 1);
                day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

                dateTo = String.valueOf(c.get(Calendar.YEAR) + "-" + month + "-" + day);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String senderId = "YOUR_SENDER_ID";
        DeviceService notificationService = new DeviceService(getContext(), senderId);
        // The registration id read here is passed to the task as the device token.
        String deviceToken = notificationService.getRegistrationId();
        String status = "";
        String type = "";
        final String pending = "A";
        final String sign = "S";
        final String authentication = "A";
        final String authorization = "T";

        // Status is "A" only when the pending radio button is checked, otherwise it stays empty.
        // Status and type are separate parameters, so the pending code and the authentication type
        // code can share "A".
        if (rbtPending != null && rbtPending.isChecked()) {
            status = pending;
        }

        // Type stays empty for position 0 and for any position outside 1 to 3.
        switch (spnType.getSelectedItemPosition()) {
            case 0:
                break;
            case 1:
                type = sign;
                break;
            case 2:
                type = authentication;
                break;
            case 3:
                type = authorization;
                break;
            default:
                break;
        }

        // currentPage and pageSize are sent as they stand, so the scroll listener must update
        // currentPage before calling here. Results come back through transactionsReceiver, not as
        // a return value.
        GetTransactionsTask getTransactions = new GetTransactionsTask(deviceToken, dateFrom, dateTo, status, type, currentPage, pageSize, getContext());
        getTransactions.execute();
    }

    /**
     * Cria a instância da tela
     */
    public static TransactionsTabFragment newInstance(int sectionNumber) {
        // Stores the section number in the arguments; nothing in this class reads it.
        TransactionsTabFragment fragment = new TransactionsTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Configura a data inicial para consulta de transações
     */
    private void setDateFrom() {
        // Opens a picker on today's date and writes the chosen day to tvDateFrom as dd/MM/yyyy,
        // the pattern loadTransactions parses back. Nothing is queried until a search or refresh.
        Calendar myCalendar = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar myCalendar = Calendar.getInstance();

                // monthOfYear is zero-based like Calendar's own month field, so it passes straight
                // through.
                myCalendar.set(year, monthOfYear, dayOfMonth);

                String dateGenerated = dateFormat.format(myCalendar.getTime());

                tvDateFrom.setText(dateGenerated);
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this.getContext(), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * Configura a data final para consulta de transações
     */
    private void setDateTo() {
        // Same as setDateFrom, but writes the end-date field.
        Calendar myCalendar = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar myCalendar = Calendar.getInstance();

                myCalendar.set(year, monthOfYear, dayOfMonth);

                String dateGenerated = dateFormat.format(myCalendar.getTime());

                tvDateTo.setText(dateGenerated);
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this.getContext(), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * Exibe a animação próxima da nova lista de solicitações pendentes
     */
    private void showAnimation() {
        // Creates a new indeterminate dialog with an empty title on each call and stores it for
        // hideAnimation to dismiss.
        progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.transaction_loading_data), true);
    }

    /**
     * Exibe estado vazio para histórico e oculta lista de transações
     */
    private void showEmptyState() {
        // Returns without change if the views are not bound yet.
        if (emptyStateContainer == null || emptyStateTitle == null || emptyStateMessage == null) {
            return;
        }

        emptyStateTitle.setText(R.string.empty_history_title);
        emptyStateMessage.setText(R.string.empty_history_message);
        emptyStateContainer.setVisibility(View.VISIBLE);
        if (lstTransactions != null) {
            lstTransactions.setVisibility(View.GONE);
        }
    }

    /**
     * Public entry point for the host to run a search with the current filters, using the same
     * steps as the search button.
     */
    public void loadDefaultTransaction() {
        clearData();
        showAnimation();
        loadTransactions();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result closes the host activity, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transactions_tab_fragment, container, false);
        // The views used by clearData, loadTransactions and the empty state are bound first,
        // because clearData below already needs lstTransactions.
        tvDateFrom = rootView.findViewById(R.id.tvDateFrom);
        tvDateTo = rootView.findViewById(R.id.tvDateTo);
        lstTransactions = rootView.findViewById(R.id.lstTransactions);
        emptyStateContainer = rootView.findViewById(R.id.empty_state_container);
        emptyStateTitle = rootView.findViewById(R.id.empty_state_title);
        emptyStateMessage = rootView.findViewById(R.id.empty_state_message);

        // Starts from an empty list at page 0; no load begins until a search, refresh or
        // loadDefaultTransaction.
        this.clearData();
        createControls(rootView);

        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.isVisible();
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Must stay paired with the registration in onCreate, so a reply that arrives while the
        // fragment is paused is still received.
        getContext().unregisterReceiver(transactionsReceiver);
        super.onDestroy();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens once per fragment instance, so it survives the view being
        // recreated. On API 26 and above it is registered as not exported, which keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(transactionsReceiver, new IntentFilter(GetTransactionsTask.ACTION_GET_TRANSACTIONS), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(transactionsReceiver, new IntentFilter(GetTransactionsTask.ACTION_GET_TRANSACTIONS));
        }
    }

}
