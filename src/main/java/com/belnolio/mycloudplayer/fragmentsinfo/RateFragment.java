package com.belnolio.mycloudplayer.fragmentsinfo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;

/**
 * First page of Rate & support: opens this app's page in the store to rate it.
 */
public class RateFragment extends SlidingFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.rate, container, false);
        v.findViewById(R.id.btnRate).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // The installed package name is used, so the link follows this build's application id.
        String pkg = getActivity().getPackageName();
        try {
            // The market: scheme opens in the store app when one is installed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            // No store app: the same page in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
