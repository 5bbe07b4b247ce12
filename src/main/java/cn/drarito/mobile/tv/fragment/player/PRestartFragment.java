/*
 * Shows a two-button prompt whose text asks about using 3G and passes the answer to the hosting
 * PlayerActivity: OK replays the current item and Cancel finishes the activity. The layout is
 * inflated in onCreateView, but the views are looked up and given this fragment as their click
 * listener only in onActivityCreated.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;

public class PRestartFragment extends Fragment implements View.OnClickListener {
    public Button btnOk;
    public Button btnCancel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_dialog, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // The lookups go through the activity instead of the fragment's own view. They find these
        // ids only once that view is part of the activity's hierarchy, and they return the first
        // matching view there.
        TextView contentTv = (TextView) getActivity().findViewById(R.id.content_txt);
        contentTv.setText(getActivity().getString(R.string.is_use_3g));
        btnOk = (Button) getActivity().findViewById(R.id.btn_ok);
        btnCancel = (Button) getActivity().findViewById(R.id.btn_cancle);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Both branches do nothing when the fragment is detached or when the host is
                // another activity type.
                if (getActivity() != null && getActivity() instanceof PlayerActivity) {
                    ((PlayerActivity) getActivity()).replayCurrent();
                }
                break;
            case R.id.btn_cancle:
                if (getActivity() != null && getActivity() instanceof PlayerActivity) {
                    ((PlayerActivity) getActivity()).finish();
                }
                break;
            default:
                break;
        }
    }


}
