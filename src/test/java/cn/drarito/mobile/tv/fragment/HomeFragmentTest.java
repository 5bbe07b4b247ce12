package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.dialog.PackageDialog;
import app.ui.adapter.GroupAdapter;
import app.ui.adapter.HotLinkAdapter;

import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** The home tab: banners with their dots, rows of titles, the package tips, and what a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private AppHost host;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
        home = (HomeFragment) Browsing.loggedIn(host, "alice", "alice123").getCurrentFragment();
        assertTrue(host.runUntil(() -> home.headerGallery.getAdapter() != null && rows() != null
                && rows().videosByGroup.size() == 2, 10000));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private GroupAdapter rows() {
        HeaderViewListAdapter list = (HeaderViewListAdapter) home.groupList.getAdapter();
        return list == null ? null : (GroupAdapter) list.getWrappedAdapter();
    }

    private static List<String> names(List<VedioDetailInfo> titles) {
        List<String> names = new ArrayList<>();
        for (VedioDetailInfo title : titles) {
            names.add(title.getName());
        }
        return names;
    }

    @Test
    public void theHomeTabShowsTheBannersTheRowsOfTitlesAndTheExpiringPackages() {
        HotLinkAdapter banners = (HotLinkAdapter) home.headerGallery.getAdapter();
        assertEquals("News from our community", banners.getItem(0).getDes());
        assertEquals("Now showing: The Long Road", banners.getItem(1).getDes());
        assertEquals(View.VISIBLE, home.pointGroup.getVisibility());
        assertEquals(5, home.pointGroup.getChildCount()); // two dots between spacers
        // the banner's image fills the strip and holds the picture, which Glide crops to its size
        ImageView image = home.headerGallery.getSelectedView().findViewById(R.id.home_hotlink_item_img);
        assertTrue(host.runUntil(() -> image.getHeight() > 0 && image.getDrawable() != null
                && image.getDrawable().getIntrinsicWidth() == image.getWidth(), 10000));

        assertEquals("Recommended", rows().getItem(0).getName());
        assertEquals("On air", rows().getItem(1).getName());
        assertEquals(List.of("The Long Road", "Laugh Lines", "Harbour Lights"), names(rows().videosByGroup.get("301")));
        assertEquals(List.of("News 24", "Sports 1"), names(rows().videosByGroup.get("302")));

        // alice's Basic TV package runs out in three days: the tips list it
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof PackageDialog, 10000));
        ListView packages = ((PackageDialog) ShadowDialog.getLatestDialog()).listView;
        assertEquals(1, packages.getAdapter().getCount());
        assertEquals("Basic TV", ((PackageInfo) packages.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aVideoBannerPlaysItsTitleAUrlBannerOpensItsPageAndATitlePlays() {
        int first = home.headerGallery.getSelectedItemPosition(); // the first banner
        home.headerGallery.performItemClick(null, first + 1, 1);
        Intent play = Browsing.asked(host);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("vod00001", ((VedioDetailInfo) play.getSerializableExtra("PARM_VEDIO")).getId());

        home.headerGallery.performItemClick(null, first, 0);
        Intent page = Browsing.asked(host);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("http://" + host.server.host() + "/web/community.html?"));

        View firstRow = home.groupList.getChildAt(home.groupList.getHeaderViewsCount());
        GroupAdapter.GroupHolder holder = (GroupAdapter.GroupHolder) firstRow.getTag();
        holder.videoListView.performItemClick(holder.videoListView.getChildAt(2), 2, 2);
        assertEquals("ser00001", ((VedioDetailInfo) Browsing.asked(host).getSerializableExtra("PARM_VEDIO")).getId());
    }
}
