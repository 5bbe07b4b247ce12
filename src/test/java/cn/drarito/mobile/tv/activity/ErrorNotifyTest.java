package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** The error details screen (the login-failure dialog's details link): DNS and connect checks of the app's server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorNotifyTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void checksTheServerTheAppUsesAndATypedInOne() {
        LibraryScreens.loggedIn(host, "alice", "alice123");
        ErrorNotifyActivity details = host.start(new Intent(AppHost.app(), ErrorNotifyActivity.class));
        ListView list = details.findViewById(R.id.error_details_listview);
        assertTrue(host.runUntil(() -> list.getAdapter() != null
                && text(list.getAdapter().getView(0, null, list), R.id.error_item_connect_time_content).endsWith("ms"), 10000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1", text(row, R.id.error_item_domain_content));
        assertEquals("127.0.0.1", text(row, R.id.error_item_ip_content));
        assertTrue(text(row, R.id.error_item_parsing_time_content).endsWith("ms"));

        View screen = details.getWindow().getDecorView();
        EditText domain = details.findViewById(R.id.error_details_domain_test_content);
        domain.setText("no.such.host.invalid");
        details.findViewById(R.id.error_details_title_test).performClick();
        assertTrue(host.runUntil(() -> !details.testing && text(screen, R.id.error_details_ip_test_content).isEmpty(), 10000));

        domain.setText(host.server.host());
        details.findViewById(R.id.error_details_title_test).performClick();
        assertTrue(host.runUntil(() -> text(screen, R.id.error_item_connect_time_content_test).endsWith("ms"), 10000));
        assertEquals("127.0.0.1", text(screen, R.id.error_details_ip_test_content));
    }
}
