/*
 * Base for the Robolectric tests: before each test it starts a fresh backend through Host and
 * keeps it in a field, and after each test it drains the main looper before stopping that backend.
 */
package lorralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
	/**
	 * The shared application that subclasses use for system services, preferences and databases.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startHost() throws Exception {
		backend = Host.start();
	}

	/**
	 * Runs the layout passes still due, so that a window which a later test's late task result closes has no
	 * traversal barrier left in the main looper queue that Robolectric clears between tests.
	 */
	@After
	public void stopBackend() {
		shadowOf(Looper.getMainLooper()).idle();
		backend.stop();
	}
}
