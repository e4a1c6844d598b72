package lorralor;

import android.app.Application;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every test runs with the host's part done and its own backend replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend backend;
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startHost() throws Exception {
		backend = Host.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}
}
