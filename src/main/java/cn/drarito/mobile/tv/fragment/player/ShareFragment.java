/*
 * Share window fragment with no layout of its own, whose click handler ignores every click.
 */
package cn.drarito.mobile.tv.fragment.player;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 分享窗口
 */
public class ShareFragment extends Fragment implements View.OnClickListener {


	@Override
	public void onClick(View view) {
	}
}
