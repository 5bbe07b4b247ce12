/*
 * Inflates the fragment_mouse layout without attaching it, since the container is passed only for
 * layout parameters; the fragment registers no listeners and keeps no state.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drarito.mobile.tv.R;

public class MouseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_mouse, container, false);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
