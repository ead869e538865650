package palio;

import junit.framework.TestCase;

/**
 * Periodic methods, as Instance registers checkSessions/checkUsers and connectors their protected refresh.
 */
public class PalioServerTest extends TestCase {
  /**
   * Volatile, as the periodic thread writes it while the test thread reads it.
   */
  private volatile int calls;

  protected void refresh() {
    calls++;
  }

  public void testRegisteredMethodRunsPeriodically() throws Exception {
    PalioServer.registerMethod(this, "refresh", null, 20);
    for (int i = 0; i < 100 && calls < 3; i++) {
      Thread.sleep(20);
    }
    assertTrue(calls >= 3);
  }
}
