/*
 * Stand-in for the ad SDK's drama page (an ad service, not rebuilt): a page with a title gives a
 * plain placeholder fragment, one solid shape with the title in readable text; a page without a
 * title has no fragment.
 */
package io.dcloud.sdk.core.v3.drama;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DCDramaPage {
    private final String title;

    public DCDramaPage(String title) {
        this.title = title;
    }

    public Fragment getFragment() {
        if (title == null) {
            return null;
        }
        Fragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(inflater.getContext());
            view.setText(requireArguments().getString("title"));
            view.setTextColor(Color.WHITE);
            view.setTextSize(24);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(Color.rgb(0x1E, 0x50, 0xA0));
            return view;
        }
    }
}
