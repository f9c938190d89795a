/*
 * Shows a banner ad page inside the media pager. When no ad can be shown, it swaps in a fallback
 * panel whose button starts a purchase through BillingManager. G0 builds the view, wires that
 * button and an ad listener, then either requests an ad or goes straight to the fallback,
 * depending on RuntimeFlags.canRequestAds. The later lifecycle overrides forward to the AdView.
 * showFallbackView is the one place that switches to the fallback state and fetches a price for
 * the button label.
 */
package gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.garmevel.horizon.R;

import app.billing.BillingManager;
import app.billing.RuntimeFlags;
import app.util.UiUtils;

public class AdFragment extends MediaFragment {

    public AdView adView;
    public ProgressBar progressBar;
    public RelativeLayout adContainer;
    public Button retryButton;
    public Button closeButton;
    public View emptyView;


    @Override
    public View G0(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View result = inflater.inflate(2131492898, parent, false);

        adView = (AdView)result.findViewById(R.id.ad_view);
        progressBar = (ProgressBar)result.findViewById(R.id.ad_progressbar);

        adContainer = (RelativeLayout)result.findViewById(R.id.ad_alternateview_container);
        // The fallback panel, close button and empty view all start hidden; only showFallbackView
        // reveals the panel.
        adContainer.setVisibility(View.GONE);

        retryButton = (Button)result.findViewById(R.id.ad_retrybutton);
        closeButton = (Button)result.findViewById(R.id.ad_closebutton);

        emptyView = result.findViewById(R.id.ad_emptyview);

        closeButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        retryButton.setText(Z(2131886444));

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow needs a non-null q(). The provider calls q() again each time
                // it is asked, rather than holding the value seen here.
                if(q() != null){
                    BillingManager.getInstance()
                            .launchPurchaseFlow(q(), new UiUtils.ContextProvider() {
                                @Override
                                public Context getContext() {
                                    return q();
                                }
                            });
                }
            }
        });

        AdRequest req = new AdRequest.Builder().g();

        adView.setAdListener(new AdListener(){
            @Override
            public void g(LoadAdError err){
                // A failed load that arrives after q() has become null is dropped without touching
                // any view.
                if(q() == null){
                    return;
                }
                showFallbackView();
            }

            @Override
            public void i(){
                // The progress bar is hidden both here and in showFallbackView, so whichever path
                // ends loading clears it.
                progressBar.setVisibility(View.GONE);
                super.i();
            }

            @Override
            public void j(){
                super.j();
            }

            @Override
            public void f(){
               super.f();
            }
        });

        // When ads may not be requested, no request is made and the fallback is shown at once.
        if(!RuntimeFlags.canRequestAds()){
            showFallbackView();
        }
        else {
            adView.b(req);
        }

        return result;
    }

    @Override
    public void J0(){
        super.J0();
        // The listener is cleared before adView.a() so no listener callback reaches this fragment
        // after that call.
        adView.setAdListener(null);
        adView.a();
    }

    @Override
    public void S0(){
        super.S0();
        adView.c();
    }

    @Override
    public void X0(){
        super.X0();
        adView.d();
    }

    public final void showFallbackView(){
        adView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        adContainer.setVisibility(View.VISIBLE);

        BillingManager.getInstance().requestPrice(new BillingManager.PriceCallback() {
            @Override
            public void onPrice(String price) {
                // The price arrives later through a callback, and nothing changes when k0() is
                // false. Otherwise, a price of 2.99 makes the label the same base text set in G0
                // followed by " (2.99)". Because the base text is rebuilt each time, repeated
                // prices do not stack.
                if(!k0()){
                    return;
                }

                retryButton.setText(Z(2131886444)+" ("+price+")");
            }
        });
    }

}
