package tap.gocollect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The amount page of SendInvoiceNativeActivity. The activity looks up and drives all of its views
 * through mainView; the two overlays cover the amount and description while products fill them.
 */
public class SendAmountInvoiceFragment extends Fragment {

    public View notEditableButton;
    public View notEditableDescButton;

    public View mainView;

    public static SendAmountInvoiceFragment newInstance(int someInt, String someTitle) {
        SendAmountInvoiceFragment myFragment = new SendAmountInvoiceFragment();

        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.send_amount_invoice_fragment, container, false);
        notEditableButton = mainView.findViewById(R.id.notEditableButton);
        notEditableDescButton = mainView.findViewById(R.id.notEditableDescButton);
        return mainView;
    }
}
