/*
 * Hosts an image start or end card inside a TellalinAdActivity and reports the card's display and
 * close to that activity. onCreateView reads the card kind and the serialized campaign, config and
 * network info from the arguments, then builds an ImageCardView with this fragment as its
 * callback. onViewCreated starts the card, and the fragment passes pause, resume and destroy on to
 * it. The closed flag links finishCard and onDestroy so that a card is closed only once.
 */
package ad.fragments;

import ad.video.AdCard;
import ad.video.ImageCardView;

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

public class CardFragment extends Fragment implements AdCard {
    public ImageCardView presenter;
    public boolean isStartCard;
    public boolean closed;

    @Override
    public void finishCard(boolean completed, boolean isFinished) {
        // The closed flag makes this run once, and a call after the fragment has left its activity
        // does nothing. The cast assumes the host is a TellalinAdActivity.
        if (getActivity() == null || closed) {
            return;
        }

        if (isStartCard) {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_START_CARD, completed, isFinished);
        } else {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdType.AD_TYPE_END_CARD, completed, isFinished);
        }
        closed = true;
    }

    @Override
    public void onCardDismissed() {

    }

    public void dismissPresenter() {
        presenter.dismiss();
    }

    @Override
    public void notifyCardShown() {
        if (getActivity() == null) {
            return;
        }
        if (isStartCard) {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_START_CARD);
        } else {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdType.AD_TYPE_END_CARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the view is built. A missing key reads as false, so the
        // card then becomes an end card.
        isStartCard = getArguments().getBoolean("is_card_type_start");

        AdCampaign campaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        AdConfig adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        AdNetworkInfo networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
        presenter = new ImageCardView(getActivity(), isStartCard, this, campaign, networkInfo, adConfig);

        return presenter.createView();
    }

    @Override
    public void onDestroy() {
        // The presenter is dismissed here only when finishCard never ran, so a card torn down
        // without a close is still dismissed.
        if (presenter != null) {
            if (!closed) {
                presenter.dismiss();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        // Only the end card lifts the orientation lock on the host activity; the start card leaves
        // the orientation as it was set.
        if (!isStartCard) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        presenter.start();
    }
}
