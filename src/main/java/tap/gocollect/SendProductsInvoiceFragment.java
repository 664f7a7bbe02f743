/*
 * Shows the invoice item list with pull-to-refresh, a clear button and an add button, and hands
 * item taps and add presses to its host, which must be a SendInvoiceNativeActivity. The host owns
 * the items adapter; this fragment only wires up views in defineUIElements after onCreateView has
 * inflated the layout.
 */
package tap.gocollect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SendProductsInvoiceFragment extends Fragment {

    protected ListView itemListView;
    protected SwipeRefreshLayout swipeLayout;
    private Button addButton;
    public Button clearButton;
    protected RelativeLayout noItemsLayout;

    public View mainView;

    /**
     * Factory that stores the two values in the argument bundle, so they survive the fragment
     * being recreated.
     */
    public static SendProductsInvoiceFragment newInstance(int someInt, String someTitle) {
        SendProductsInvoiceFragment myFragment = new SendProductsInvoiceFragment();

        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.send_product_invoice_fragment, container, false);
        defineUIElements();
        return mainView;
    }

    /**
     * Needs mainView, so it is valid only after onCreateView has inflated the layout; clearButton
     * is public so the host can reach it.
     */
    public void defineUIElements(){

        itemListView = mainView.findViewById(R.id.itemsList);
        itemListView.setItemsCanFocus(true);
        swipeLayout = mainView.findViewById(R.id.swipe_container);
        swipeLayout.setEnabled(true);
        clearButton = mainView.findViewById(R.id.clearItemsButton);
        noItemsLayout = mainView.findViewById(R.id.noItemsLayout);

        // Taps are forwarded with their position; getActivity() is cast here, so any other host
        // type throws ClassCastException.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((SendInvoiceNativeActivity)getActivity()).itemClicked(i);
            }
        });

        addButton = mainView.findViewById(R.id.addItemBtn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press opens a new item only while the host's adapter is empty; with any item
                // present it does nothing.
                if(((SendInvoiceNativeActivity)getActivity()).itemsAdapter.isEmpty()) {
                    ((SendInvoiceNativeActivity) getActivity()).newItemButtonClicked(view);
                }
            }
        });
    }

    /**
     * hideButton and showButton switch the add button between GONE and VISIBLE; call them only
     * after onCreateView has set addButton.
     */
    public void hideButton(){
        addButton.setVisibility(View.GONE);
    }
    public void showButton(){
        addButton.setVisibility(View.VISIBLE);
    }

}
