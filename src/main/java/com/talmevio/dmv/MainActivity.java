/*
 * Supplies StartupActivity with the pane shown at startup: a fragment whose single view is the
 * launcher icon, also passed to setUmxpImageView so the startup logic can show or hide it.
 */
package com.talmevio.dmv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MainActivity extends StartupActivity {

    @Override
    protected Fragment onCreatePane() {
        return new PaneFragment();
    }

    public static class PaneFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView view = new ImageView(getActivity());
            view.setImageResource(R.drawable.ic_launcher);
            setUmxpImageView(view);
            return view;
        }
    }
}
