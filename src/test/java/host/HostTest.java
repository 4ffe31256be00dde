package host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the running app: the host started and the app launched before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected static final String ME = "amina@example.com";
    protected Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
        host.launch(null);
    }

    @After
    public void stop() {
        host.stop();
    }
}
