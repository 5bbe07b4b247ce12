/*
 * Lists the signed-in user's favorites and lets the user clear all of them. On each resume it
 * queries the favorites through FavoriteRetrofitRequest when logged in. When not logged in, it
 * shows the retry view and a login dialog, and a successful login runs the query. The query result
 * fills the shared favorites list, drops VOD items when no VOD root is configured, and toggles the
 * list, the no-data text and the delete-all button. Delete-all asks for confirmation before
 * sending a clear request, and messageHandler, handed to the adapter, shows the no-data text when
 * it receives 0.
 */
package cn.drarito.mobile.tv.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.player.control.FavoriteManager;
import app.itv.core.types.ContentType;
import app.itv.core.types.ProgramKind;
import app.itv.core.types.RecordAction;
import app.ui.adapter.VedioDetailAdapter;
import app.dialog.ConfirmDialog;
import app.dialog.LoginDialog;
import app.launcher.data.DialogFactory;
import app.launcher.data.TextUtils2;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.mobile.tv.R;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteFragment extends Fragment implements View.OnClickListener {

    public ListView favoriteList;
    public TextView titleText;
    public Button deleteAllButton;
    public LinearLayout progressBar;
    public View retryView;
    public TextView noDataText;
    public VedioDetailAdapter favoriteAdapter;
    /**
     * This list is handed to the adapter when the adapter is built. loadFavorites may clear and
     * refill it or replace it with the response list, then passes it to the adapter again through
     * setItems.
     */
    public List<VedioDetailInfo> favorites = new ArrayList<>();
    public ConfirmDialog deleteDialog;

    /**
     * Queries all favorites and shows the progress bar until the answer. On failure the retry
     * view appears, and tapping it runs the query again.
     */
    private void loadFavorites() {
        progressBar.setVisibility(View.VISIBLE);
        new FavoriteRetrofitRequest(RecordAction.QUERY, ContentType.ALL,null).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                progressBar.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);
                FavoriteRetrofitRequest favoriteRequest = (FavoriteRetrofitRequest) request;
                List<VedioDetailInfo> favList = favoriteRequest.getFavList();
                // A result with no items and a result that filtering leaves empty both end the
                // same way: no adapter, delete-all disabled and the no-data text shown.
                if (!TextUtils2.isEmptyList(favList)) {
                    noDataText.setVisibility(View.GONE);
                    String rootVodId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
                    // Example: ROOT_VOD_ID is blank or "-1" and the result holds three items typed
                    // VOD, LINK_VOD and one other kind. Only the third item is kept.
                    if (TextUtils2.isBlank(rootVodId) || rootVodId.equals("-1")) {
                        // Without a VOD root, VOD entries are left out
                        favorites.clear();
                        for (VedioDetailInfo detailInfo : favList) {
                            if (detailInfo.getType() != ProgramKind.VOD && detailInfo.getType() != ProgramKind.LINK_VOD) {
                                favorites.add(detailInfo);
                            }
                        }
                    } else {
                        // favorites now refers to the response list itself, not a copy.
                        favorites = favList;
                    }
                    if (!TextUtils2.isEmptyList(favorites)) {
                        favoriteAdapter.setItems(favorites);
                        favoriteList.setAdapter(favoriteAdapter);
                        // Delete-all is enabled only here, when at least one favorite is shown.
                        deleteAllButton.setEnabled(true);
                    } else {
                        favoriteList.setAdapter(null);
                        deleteAllButton.setEnabled(false);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    favoriteList.setAdapter(null);
                    deleteAllButton.setEnabled(false);
                    noDataText.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void failure(IRequest request, Throwable error) {
                // The retry view leads to onClick, which runs the query again only if the user is
                // still logged in and otherwise prompts for login.
                progressBar.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here, after onCreateView and before onResume, so it exists when
        // loadFavorites first runs.
        favoriteAdapter = new VedioDetailAdapter(getActivity(), favorites,messageHandler);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.myfavorite_back:
                // Back finishes the whole host activity rather than popping the fragment.
                getActivity().finish();
                break;
            case R.id.myfavorite_delete_all_new:
                // Confirming clears the favorites on the server and cancels the dialog; cancelling
                // only cancels the dialog.
                deleteDialog = DialogFactory.createConfirmDialog(getActivity(), new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        dialog.cancel();
                    }

                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        clearFavorites();
                        dialog.cancel();
                    }
                });
                deleteDialog.setCancelable(false);
                deleteDialog.setBackCancelable(false);
                deleteDialog.setContentText(getResources().getString(R.string.delete_all))
                        .setOkText(getResources().getString(R.string.yes))
                        .setCancelText(getResources().getString(R.string.no));
                deleteDialog.show();
                break;
            case R.id.myfavorite_content_viewpager_try:
                // Login is checked again because the session may have ended since the last
                // attempt.
                if (ItvContext.isLogin()) {
                    loadFavorites();
                } else {
                    promptLogin();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.myfavorite_layout, container, false);
        favoriteList = (ListView) rootView.findViewById(R.id.myfavorite_content_viewpager_list);
        titleText = (TextView) rootView.findViewById(R.id.my_tv_title_txt);
        deleteAllButton = (Button) rootView.findViewById(R.id.myfavorite_delete_all_new);
        progressBar = (LinearLayout) rootView.findViewById(R.id.myfavorite_progress_bar);
        retryView = rootView.findViewById(R.id.myfavorite_content_viewpager_try);
        noDataText = (TextView) rootView.findViewById(R.id.myfavorite_no_data);

        // One listener handles back, delete-all and retry, and tells them apart by view id in
        // onClick.
        deleteAllButton.setOnClickListener(this);
        retryView.setOnClickListener(this);
        rootView.findViewById(R.id.myfavorite_back).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the list reloads whenever the user returns to this screen.
        if (ItvContext.isLogin()) {
            loadFavorites();
        } else {
            promptLogin();
        }
    }

    private void promptLogin() {
        // The retry view is shown first, so the user can still try again through onClick if the
        // login dialog gives no result.
        retryView.setVisibility(View.VISIBLE);
        DialogFactory.createChoiceDialog(getActivity(), new LoginDialog.LoginCallback() {
            @Override
            public void onSuccess() {
                loadFavorites();
            }

            @Override
            public void failure(final Throwable e) {
                // Cancelling the failure dialog reopens the login prompt, so the user can keep
                // retrying. Confirming does nothing here.
                DialogFactory.showLoginFailure(getActivity(), e.getMessage(), new DialogFactory.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {

                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        promptLogin();
                    }
                });
            }
        }, false).show();

    }

    private void clearFavorites(){
        // The button is disabled before the request so that a second clear cannot be sent while
        // one is pending. Only a later loadFavorites that finds items enables it again.
        deleteAllButton.setEnabled(false);
        new FavoriteRetrofitRequest(RecordAction.CLEAR, ContentType.ALL,null).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                noDataText.setVisibility(View.VISIBLE);
                favoriteList.setAdapter(null);
                // The local favorite cache is emptied as well, so it matches the cleared server
                // state.
                FavoriteManager.getInstance().clearCache();
                // The callback can arrive after the fragment has left its activity, when
                // getActivity() returns null, and the toast is skipped in that case.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The Handler binds to the looper of the thread that constructs the fragment.
     */
    public Handler messageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a non-null Integer, because the cast unboxes it. A value of 0 shows
            // the no-data text, and other values are ignored.
            switch ((Integer)msg.obj){
                case 0:
                    noDataText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
