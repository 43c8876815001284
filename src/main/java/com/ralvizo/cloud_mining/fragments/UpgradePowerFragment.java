/*
 * Sells four mining plans through Google Play Billing and offers a contact dialog for custom
 * plans. onCreateView links the speed and price spinners and wires the dialog. It then builds a
 * BillingClient whose purchase listener hands each new purchase to verifyPayment, and connects it.
 * Once connected, getProducts loads the four product ids, and only then gives each plan button a
 * click handler that starts the purchase flow. verifyPayment consumes a purchase and, on success,
 * stores a clicks value in Prefs and writes the plan name into the user's hashPower field.
 * onResume re-checks owned purchases, so ones completed while the fragment was away are handled as
 * well.
 */
package com.ralvizo.cloud_mining.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.util.Prefs;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class UpgradePowerFragment extends Fragment {

    Button btnStandardPlan, btnPlatinumPlan, btnGoldPlan, btnDiamondPlan, btnCustom;
    /**
     * spSpeed and spPrice are parallel arrays: the same index pairs a speed with its price, for
     * example index 2 pairs "150 Gh/s" with "Price: $120". The two arrays must keep the same
     * length and order for the linked spinners to match.
     */
    String[] spSpeed = {"50 Gh/s", "80 Gh/s", "150 Gh/s", "250 Gh/s"};
    String[] spPrice = {"Price: $30", "Price: $70", "Price: $120", "Price: $190"};

    /**
     * Custom Dialog
     */
    AlertDialog.Builder dialogBuilder;
    AlertDialog alertDialog;
    ImageView copy_imageview;
    Button send_gmail;
    TextView txt_copy_address;
    SharedPreferences sharedPreferences;
    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser user;
    private SkuDetails mSkuDetails;
    Prefs prefs;
    /**
     * Created in onCreateView and used by every billing method below, so none of them may run
     * before that point.
     */
    private BillingClient billingClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upgrade, container, false);
        btnStandardPlan = v.findViewById(R.id.btnStandardPlan);
        btnPlatinumPlan = v.findViewById(R.id.btnPlatinumPlan);
        btnGoldPlan = v.findViewById(R.id.btnGoldPlan);
        btnDiamondPlan = v.findViewById(R.id.btnDiamondPlan);
        btnCustom = v.findViewById(R.id.btnCustom);
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance();

        // Speed and price spinners stay on the same index
        Spinner spinnerSpeed = v.findViewById(R.id.spinnerSpeed);
        Spinner spinnerPrice = v.findViewById(R.id.spinnerPrice);
        ArrayAdapter speedAdapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_style, spSpeed);
        ArrayAdapter priceAdapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_style, spPrice);
        spinnerSpeed.setAdapter(speedAdapter);
        spinnerPrice.setAdapter(priceAdapter);
        spinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting the other spinner fires its listener, which sets this spinner back to
                // the same position. The exchange stops there because selecting the position that
                // is already selected reports no new selection.
                spinnerPrice.setSelection(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerSpeed.setSelection(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Used by updateClicks when a purchase is granted.
        prefs = new Prefs(getActivity());

        btnCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /**
                 * Custom Dialog
                 */
                dialogBuilder = new AlertDialog.Builder(getActivity());
                // The dialog and its views are rebuilt on every click, so the view fields always
                // refer to the dialog most recently shown.
                final View customView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                dialogBuilder.setView(customView);
                copy_imageview = customView.findViewById(R.id.copy_imageview);
                send_gmail = customView.findViewById(R.id.send_gmail);
                txt_copy_address = customView.findViewById(R.id.txt_copy_address);


                //// send Gmail
                send_gmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // This type limits the chooser to apps that handle email. If no app can
                        // take the intent, the catch shows an error toast instead.
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-contact.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "I need upgrade my plan!");
                        intent.putExtra(Intent.EXTRA_TEXT, "Write your message here!");
                        try {
                            startActivity(Intent.createChooser(intent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {

                            Toasty.error(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();

                        }

                    }
                });

                //Copy the shown address
                copy_imageview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies whatever text the dialog's address view currently displays.
                        ClipData clip = ClipData.newPlainText("text", txt_copy_address.getText());
                        clipboard.setPrimaryClip(clip);
                        Toasty.success(getActivity(), "Address Copied", Toast.LENGTH_LONG).show();

                    }
                });
                ///// End of Custom Dialog

                alertDialog = dialogBuilder.create();
                // Window features must be requested before the dialog is shown; after show the
                // content is set and the request would come too late.
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                alertDialog.show();

            }
        });

        // Billing
        billingClient = BillingClient.newBuilder(getActivity().getApplicationContext())
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                        for (Purchase purchase : list) {
                            Log.d("TestA2d", "" + list);
                            verifyPayment(purchase);
                        }
                    }
                }).enablePendingPurchases()
                .build();

        connectGooglePlayBilling();

        return v;
    }


    /**
     * Products are requested only after setup reports OK. On a disconnect, a new connection is
     * started at once from inside the callback, so retries repeat for as long as the service keeps
     * dropping.
     */
    void connectGooglePlayBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectGooglePlayBilling();
            }
        });
    }

    /**
     * Queries the four ids as one-time in-app products: omega goes to the standard button, gama to
     * platinum, beta to gold and alpha to diamond. Each returned SkuDetails is captured by its
     * button's handler, so an id that Play does not return leaves its button without a click
     * handler.
     */
    void getProducts() {
        List<String> skuList = new ArrayList<>();
        skuList.add("omega");
        skuList.add("gama");
        skuList.add("beta");
        skuList.add("alpha");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                for (SkuDetails skuDetails : skuDetailsList) {

                    if (skuDetails.getSku().equals("omega")) {
                        btnStandardPlan.setOnClickListener(view -> launchPurchaseFlow(skuDetails));
                    } else if (skuDetails.getSku().equals("gama")) {
                        btnPlatinumPlan.setOnClickListener(view -> launchPurchaseFlow(skuDetails));
                    } else if (skuDetails.getSku().equals("beta")) {
                        btnGoldPlan.setOnClickListener(view -> launchPurchaseFlow(skuDetails));
                    } else if (skuDetails.getSku().equals("alpha")) {
                        btnDiamondPlan.setOnClickListener(view -> launchPurchaseFlow(skuDetails));
                    }

                }

            }
        });
    }


    void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The outcome does not come back here; it arrives in the purchases listener set on the
        // BillingClient builder.
        billingClient.launchBillingFlow(getActivity(), params);
    }

    /**
     * Consuming the purchase acknowledges it and lets the same product be bought again. The plan
     * is granted only inside the consume callback when the result is OK, so a failed consume
     * grants nothing. Only the first product id of the purchase picks the plan: omega gives 5
     * clicks and "Omega", gama 15 and "Gamma", beta 50 and "Beta", alpha 90 and "Alpha".
     */
    void verifyPayment(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchase.getSkus().get(0).equals("omega")) {
                        updateClicks(5);
                        updateStandardSpeed();
                    } else if (purchase.getSkus().get(0).equals("gama")) {
                        updateClicks(15);
                        updatePlatinumSpeed();
                    } else if (purchase.getSkus().get(0).equals("beta")) {
                        updateClicks(50);
                        updateGoldSpeed();
                    } else if (purchase.getSkus().get(0).equals("alpha")) {
                        updateClicks(90);
                        updateDiamondSpeed();
                    }
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Writes val under the "clicks" key, replacing any earlier value. For example, buying gama
     * after omega leaves 15, not 20.
     */
    void updateClicks(int val) {
        prefs.setInt("clicks", val);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up purchases whose listener call was missed, such as ones completed while the
        // fragment was paused. Only PURCHASED, unacknowledged purchases go to verifyPayment, so
        // pending ones wait until they complete and ones already consumed are skipped.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            verifyPayment(purchase);
                        }
                    }
                }
            }
        });
    }


    /**
     * Stores the fixed name "Omega" at users/<uid>/hashPower, replacing any earlier plan, and
     * shows a toast when the write task completes.
     */
    private void updateStandardSpeed() {
        mDatabase.getReference("users")
                .child(user.getUid())
                .child("hashPower")
                .setValue("Omega")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(getActivity(), "Omega Plan Active Successfully",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same write as the others, with the name "Gamma"; this is granted for the "gama" product id.
     */
    private void updatePlatinumSpeed() {
        mDatabase.getReference("users")
                .child(user.getUid())
                .child("hashPower")
                .setValue("Gamma")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(getActivity(), "Gamma Plan Active Successfully",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Stores "Beta", granted for the "beta" product id, in the same users/<uid>/hashPower field.
     */
    private void updateGoldSpeed() {
        mDatabase.getReference("users")
                .child(user.getUid())
                .child("hashPower")
                .setValue("Beta")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(getActivity(), "Beta Plan Active Successfully",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Stores "Alpha", granted for the "alpha" product id, replacing whatever plan name was there.
     */
    private void updateDiamondSpeed() {
        mDatabase.getReference("users")
                .child(user.getUid())
                .child("hashPower")
                .setValue("Alpha")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(getActivity(), "Alpha Plan Active Successfully",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
