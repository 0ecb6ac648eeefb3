/*
 * Shows the ad-removal purchase screen: it takes the shared ad manager from AdsProvider, binds a
 * toolbar whose navigation acts as back plus a buy button, labels the button from the paid state,
 * and on tap asks the manager to buy the "remove_ad" product. The activity stores itself in the
 * static instance, which the click handler passes to the purchase call.
 */
package net.telmerel.android.umaevents.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import net.telmerel.android.umaevents.R;

import billing.AdCallback;
import billing.AdManager;
import billing.AdsProvider;

public class ProActivity extends AppCompatActivity {

    private Button buyButton;
    private MaterialToolbar toolbar;

    private  AdManager billing;
    public static  ProActivity  instance;

    /**
     * Needs findViews to have run first; once paid, the button reads thanks and is disabled,
     * otherwise it shows the price text and stays enabled.
     */
    public void updateBuyButton() {
        if(AdsProvider.isPaid()){
            buyButton.setText(R.string.thanks);
            buyButton.setEnabled(false);
        } else {
            buyButton.setText(AdsProvider.getPrice());
            buyButton.setEnabled(true);
        }
    }

    public void setupNavigation(){
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });
    }

    public void findViews(){
        toolbar = findViewById(R.id.pro_toolbar);
        buyButton = findViewById(R.id.buy_pro);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        billing = AdsProvider.getManager();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro);

        // Views can be looked up only after setContentView, and must be bound before the
        // navigation and button setup that use them.
        findViews();
        setupNavigation();

        updateBuyButton();
        billing.setCallback(new AdCallback() {
            @Override
            public void onPurchaseSuccess() {
            }

            @Override
            public void onPurchaseFailed() {
            }

            @Override
            public void onSetupFinished() {
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                billing.purchase(instance,"remove_ad");
            }
        });

    }
}
