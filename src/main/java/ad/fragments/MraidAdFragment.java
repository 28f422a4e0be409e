/*
 * Hosts an MRAID ad in a TellalinAdActivity, either as a start or end card through an HtmlCardView
 * or as the main ad through a NativeCardView. Lifecycle events and permission results are passed
 * on to that presenter. onCreateView reads the two mode flags and the serialized campaign, config
 * and network info from the arguments, builds the presenter and keeps its layout; onViewCreated
 * starts it. isCardType and isStartCard pick the AdType reported on display and close, and closed
 * keeps finishCard and onDestroy from closing twice.
 */
package ad.fragments;

import ad.video.AdCard;
import ad.video.BaseAdView;
import ad.video.HtmlCardView;
import ad.video.NativeCardView;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import network.AdNetworkInfo;
import model.AdType;
import campaigns.AdCampaign;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import ads.omid.OmidManager;

/**
 * Shows an MRAID ad. isCardType reports it as a start or end card, and otherwise as the main TELLALIN
 * ad.
 */
public class MraidAdFragment extends Fragment implements AdCard {
    public BaseAdView presenter;
    public TellalinMRAIDViewLayout layout;
    public boolean isStartCard;
    public boolean isCardType;
    public boolean closed = false;

    public AdCampaign campaign = null;
    public AdConfig adConfig = null;
    public AdNetworkInfo networkInfo = null;

    @Override
    public void finishCard(boolean completed, boolean isFinished) {
        // Reports the close once, with the ad type taken from the mode flags. For example,
        // isCardType false gives AD_TYPE_TELLALIN whatever isStartCard holds.
        if (getActivity() == null || closed) {
            return;
        }

        if (isCardType) {
            if (isStartCard) {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_START_CARD, completed, isFinished);
            } else {
                ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_END_CARD, completed, isFinished);
            }
        } else {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_TELLALIN, completed, isFinished);
        }
        closed = true;
    }

    @Override
    public void onCardDismissed() {

    }

    public void dismissPresenter() {
        presenter.dismiss();
    }

    public void forwardPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are dropped when there is no presenter or the presenter has no
        // permission handler.
        if (null != presenter && null != presenter.getPermissionHandler()) {
            presenter.getPermissionHandler().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void notifyCardShown() {
        if (getActivity() == null) {
            return;
        }

        if (isCardType) {
            if (isStartCard) {
                ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_START_CARD);
            } else {
                ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_END_CARD);
                // Only the end card gets a click listener here, and it is installed each time the
                // card is shown. A tap turns OMID off through the shared OmidManager before
                // passing the click to the presenter.
                layout.clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OmidManager.getInstance().setOmidEnabled(false);
                        presenter.onViewClicked(v);
                    }
                });
            }
        } else {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        Bundle extras = getArguments();

        // Missing keys read as false, so with no flags set the fragment shows the main ad through
        // a NativeCardView.
        isStartCard = extras.getBoolean("is_card_type_start");
        isCardType = extras.getBoolean("is_mraid_ad_type_card");
        campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");

        // card type 1 is the start card, 2 the end card
        if (isCardType)
            if (isStartCard) {
                presenter = new HtmlCardView(activity, 1, this, campaign, networkInfo, adConfig);
            } else {
                presenter = new HtmlCardView(activity, 2, this, campaign, networkInfo, adConfig);
            }
        else {
            presenter = new NativeCardView(activity, this, campaign, networkInfo, adConfig);
        }

        // The cast requires both HtmlCardView and NativeCardView to build a TellalinMRAIDViewLayout.
        layout = (TellalinMRAIDViewLayout) presenter.createView();
        return layout;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // A presenter not already closed through finishCard is dismissed when the fragment is
            // destroyed.
            if (!closed) {
                presenter.dismiss();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the HtmlCardView card presenters receive pause and resume; the native main-ad
        // presenter does not get them here.
        if (presenter instanceof HtmlCardView) {
            presenter.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter instanceof HtmlCardView) {
            presenter.resume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        // Only an end card frees the host's orientation; the main ad and the start card keep it.
        if (isCardType && !isStartCard) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        presenter.start();
    }
}
