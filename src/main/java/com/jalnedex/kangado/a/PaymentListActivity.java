/*
 * Loads the current user's payment records from the server in the background and lists them, and
 * opening an entry that carries a form link shows that link in SettingSubViewActivity. onCreate
 * wires the toolbar and row clicks, then calls loadPayments, which starts a PaymentLoader on
 * "payment/list/<user id>". The loader shows a popup, posts the request through
 * KangoUtils.postJsonObject, and back on the UI thread turns the "collection1" array into
 * PaymentItem rows for a PaymentListAdapter. The loadTask field is shared: loadPayments sets it,
 * the loader clears it when it finishes or is cancelled, and onDestroy checks it to cancel a load
 * still running.
 */
package com.jalnedex.kangado.a;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentListActivity extends AppCompatActivity {

    /**
     * The load in progress, or null when none is running; onDestroy reads it to cancel and dismiss
     * the popup.
     */
    private PaymentLoader loadTask = null;
    ListView listView;


    private void loadPayments() {

        // For user id 42 the path is "payment/list/42"; only the path is passed to execute, so the
        // loader sends a null body.
        String path = "payment/list/" + KangoUtils.getUserId();

        loadTask = new PaymentLoader("Loading...");
        loadTask.execute(path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_list);

        Toolbar tb = findViewById(R.id.generic_toolbar);
        KangoUtils.setupToolbar(this, tb, true);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.list);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from PaymentListAdapter.getItem, which returns the PaymentItem objects
                // built in handleResult, so the cast holds.
                PaymentItem item = (PaymentItem) listView.getItemAtPosition(position);
                String url = item.url;
                // A link must be longer than four characters: a four-character value is ignored,
                // while a five-character one opens the form.
                if ((url != null) && (url.length() > 4)) {
                    Intent intent = new Intent(PaymentListActivity.this, SettingSubViewActivity.class);
                    intent.putExtra("form_url", item.url);
                    startActivity(intent);
                }
            }
        });

        loadPayments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A load still running is cancelled, and its popup is dismissed with this window.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.popup = KangoUtils.dismissPopup(loadTask.popup);
        }
        super.onDestroy();
    }

    /**
     * Raw AsyncTask taking params[0] as the request path and an optional params[1] JSONObject
     * body; onPreExecute, onPostExecute and onCancelled run on the UI thread.
     */
    public class PaymentLoader extends AsyncTask {

        PopupWindow popup;
        ApiResponse result;
        String message;
        View anchorView;

        public PaymentLoader(String msg) {
            this.message = msg;
            // The anchor is taken when the loader is built, so listView must already be assigned,
            // as onCreate does before calling loadPayments.
            this.anchorView = listView.getRootView();
        }

        @Override
        protected ApiResponse doInBackground(Object... params) {
            try {
                String path = (String) params[0];
                JSONObject body = null;
                if ((params.length > 1) && (params[1] != null)) {
                    body = (JSONObject) params[1];
                }
                // Any exception is caught below and returned as an ApiResponse with code -99, so a
                // failure still reaches handleResult as a response and is shown as an alert.
                return KangoUtils.postJsonObject(outerActivity(), path, body);
            } catch (Exception e) {
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        protected void handleResult(ApiResponse response) {

            // Cleared first so that onDestroy no longer tries to cancel a task that has already
            // finished.
            loadTask = null;
            popup = KangoUtils.dismissPopup(popup);

            int code;
            try {
                code = response.code;
                if (code == 0) {
                    // Only a successful response typed "payment/list" replaces the adapter; other
                    // successful types leave the list as it was.
                    if (response.type.compareTo("payment/list") == 0) {

                        ArrayList<PaymentItem> items = new ArrayList<PaymentItem>();
                        // With no "collection1" key the item list stays empty, so an empty adapter
                        // is set and the list shows no rows.
                        JSONArray jsonArray = (response.data.has("collection1")) ? response.data.getJSONArray("collection1") : null;
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                PaymentItem item = new PaymentItem();
                                JSONObject obj = (JSONObject) jsonArray.get(i);

                                // getString throws when "listDesc", "listValue", "listValue2" or
                                // "listValue3" is missing; the catch below shows an alert and no
                                // adapter is set, so rows parsed before the bad one are dropped.
                                item.title = obj.getString("listDesc");
                                item.amount = obj.getString("listValue");
                                item.date = obj.getString("listValue2");
                                item.note = obj.has("listValue4") ? obj.getString("listValue4") : "";
                                item.url = obj.getString("listValue3");
                                // A null message makes the adapter fall back to the "Charged" text
                                // built from amount and date.
                                item.message = obj.has("listValue5") ? obj.getString("listValue5") : null;

                                items.add(item);
                            }
                        }

                        PaymentListAdapter adapter = new PaymentListAdapter(outerActivity(), items);
                        listView.setAdapter(adapter);
                    }
                } else {
                    KangoUtils.showAlertDialog(outerActivity(), 0, "Kango", response.message);
                }
            } catch (Exception e) {
                KangoUtils.showAlertDialog(outerActivity(), 0, "Kango", e.getLocalizedMessage());
            }
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            popup = KangoUtils.dismissPopup(popup);
        }

        @Override
        protected void onPostExecute(final Object response) {
            handleResult((ApiResponse)response);
        }

        @Override
        protected void onPreExecute() {
            // The popup is created from the anchor view's message queue rather than at once, so it
            // is shown after the onCreate pass that started the load.
            anchorView.post(new Runnable() {
                public void run() {
                    popup = KangoUtils.showPopup(outerActivity(), anchorView, message);
                }
            });
        }

        final PaymentListActivity outerActivity() {
            return PaymentListActivity.this;
        }
    }

    private class PaymentListAdapter extends BaseAdapter {

        private List items;
        LayoutInflater inflater;

        public PaymentListAdapter(Context context, List items) {
            super();
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Only a newly inflated row gets a holder; a recycled row reuses the holder stored in
            // its tag.
            if (view == null) {
                view = inflater.inflate(R.layout.payment_list_item, null);

                ItemViewHolder viewHolder = new ItemViewHolder();
                viewHolder.titleView = view.findViewById(R.id.title);
                viewHolder.amountView = view.findViewById(R.id.amount);
                viewHolder.noteView = view.findViewById(R.id.note);

                view.setTag(viewHolder);
            }

            PaymentItem item = (PaymentItem) items.get(position);
            if (item != null) {
                ItemViewHolder holder = (ItemViewHolder) view.getTag();

                holder.titleView.setText(item.title);
                // The message text takes precedence. Without one, amount "12.50" and a date give
                // "Charged $12.50 on " followed by the formatted date.
                if (item.message != null) {
                    holder.amountView.setText(item.message);
                }
                else if (item.date != null) {
                    holder.amountView.setText("Charged $" + item.amount + " on " + KangoUtils.formatDateAndTime(item.date));
                }
                holder.noteView.setText(item.note);
            }
            return view;
        }
    }

    static class ItemViewHolder {
        public TextView titleView;
        public TextView amountView;
        public TextView noteView;
    }

    /**
     * Each field is filled from one JSON key in handleResult: title from listDesc, amount from
     * listValue, date from listValue2, url from listValue3, note from listValue4 and message from
     * listValue5.
     */
    private class PaymentItem {
        String title;
        String amount;
        String date;
        String note;
        String url;
        String message;
    }
}
