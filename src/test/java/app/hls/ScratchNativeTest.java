package app.hls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchNativeTest {
    @Test
    public void probe() {
        try {
            M3u8Proxy.getInstance().loadHlsLibraries(null, null);
            System.out.println("PROBE loaded ok, soLoadedHlsOnly=" + M3u8Proxy.getInstance().soLoadedHlsOnly);
        } catch (Throwable t) {
            System.out.println("PROBE load threw " + t);
        }
        try {
            System.out.println("PROBE key " + new com.jaldelio.playProxy.LocalKeyParser().getKeyHttp());
        } catch (Throwable t) {
            System.out.println("PROBE key threw " + t);
        }
        System.out.println("PROBE cl " + M3u8Proxy.class.getClassLoader() + " libpath " + System.getProperty("java.library.path"));
    }
}
