/*
 * Inflates activity_favorite and, in onCreate, places a new MyFavoriteFragment, created through
 * Fragment.instantiate with no arguments, into the favorite_content container using a committed
 * replace transaction.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.MyFavoriteFragment;

/**
 * 收藏内容
 */
public class FavoriteActivity extends BaseActivity{

	public Fragment contentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
		contentFragment = Fragment.instantiate(this, MyFavoriteFragment.class.getName(), null);
		FragmentTransaction fm =getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.favorite_content, contentFragment);
		fm.commit();
	}

}
