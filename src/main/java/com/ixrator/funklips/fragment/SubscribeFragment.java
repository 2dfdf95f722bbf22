/*
 * Shows monthly and annual subscription choices and starts the billing purchase flow for the one
 * the user picks. onCreate applies the app theme and logs the screen. onCreateView sets the window
 * animation and calls initViews. initViews wires the toolbar arrow and the close button to dismiss
 * and each purchase button to its own product id, and it ends by calling queryPrices. Each
 * purchase click is logged to analytics before the flow starts.
 */
package com.ixrator.funklips.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixrator.funklips.R;
import com.ixrator.funklips.billing.BillingProvider;

import java.util.List;

/**
 * A subscription offer. The object from getActivity() supplies the billing manager, and prices are filled in
 * once the SKU query answers.
 */
public class SubscribeFragment extends DialogFragment {

    private TextView annualPriceText;
    private Button monthlyButton;
    private BillingProvider billingActivity;
    private ConstraintLayout annualButton;
    private Button closeButton;
    private FirebaseAnalytics analytics;
    private ProgressBar priceLoader;
    private ConstraintLayout mainLayout;

    /**
     * A new listener is made on each call. It reads index 0 as the annual price and index 1 as the
     * monthly one, so the labels depend on the order the query returns and need at least two
     * entries.
     */
    private void queryPrices() {
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Any other response code or a null list leaves both labels as the layout set
                // them.
                if (responseCode == 0 && skuDetailsList != null) {
                    String monthly = skuDetailsList.get(1).getPrice();
                    // Example: a price string of "$4.99" at index 1 shows as "$4.99 / Month".
                    monthlyButton.setText(monthly + " / Month");
                    String annual = skuDetailsList.get(0).getPrice();
                    annualPriceText.setText(annual + " / Year");
                }
            }
        };
        //We are Querying SKU details for monthly and annual
        billingActivity.getBillingManager().querySkuDetails(listener);
    }

    private void initViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolbar.setTitle(R.string.premium);

        priceLoader = view.findViewById(R.id.loadingPrice);
        mainLayout = view.findViewById(R.id.mainView);

        // The object from getActivity() must implement BillingProvider, or this cast throws
        // ClassCastException.
        billingActivity = (BillingProvider) getActivity();
        monthlyButton = view.findViewById(R.id.btSubscribeMonthly);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent("sub_monthly_clicked", null);
                // Each purchase button logs its own click event first and then passes its own
                // product id to initiatePurchaseFlow: "gold_monthly" here and "gold_annually"
                // below.
                billingActivity.getBillingManager().initiatePurchaseFlow("gold_monthly");
            }
        });

        annualPriceText = view.findViewById(R.id.tvAnnualPrice);
        annualButton = view.findViewById(R.id.btSubscribeAnnually);
        annualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent("sub_annually_clicked", null);
                billingActivity.getBillingManager().initiatePurchaseFlow("gold_annually");
            }
        });

        closeButton = view.findViewById(R.id.btClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs last, after billingActivity, monthlyButton and annualPriceText are set, because the
        // query needs the first and its answer writes to the other two.
        queryPrices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window animation is set before inflation through getDialog(), which exists because
        // the fragment runs as a dialog.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SubscribeDialogAnimation;
        View view =  inflater.inflate(R.layout.subscribe_frag, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, which is why it runs in
        // onCreate; the dialog then uses AppTheme instead of a dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        // analytics is set here, before onCreateView, so the purchase click handlers from
        // initViews can log.
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "SubscribeFragment", "SubscribeFragment");
        analytics.logEvent("subscribe_fragment_opened", null);
    }
}
