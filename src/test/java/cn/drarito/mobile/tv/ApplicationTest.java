package cn.drarito.mobile.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.launcher.data.DeviceInfo;

/** Android creates the manifest's Application, whose onCreate sets up the image loader and the device info. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void androidCreatesTheApplicationAndItsServices() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.getInstance());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(DeviceInfo.getInstance());
        assertSame(app, DeviceInfo.getInstance().getContext());
    }
}
