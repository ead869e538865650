/*
 * Returns java.util.logging loggers bound to the torn/omea/utils/logs resource bundle.
 */
package torn.omea.utils;

import java.util.logging.Logger;

public class OmeaLogger {
    static {
        getLogger("torn.omea");
    }

    public static Logger getLogger(String name) {
        // Names outside the torn.omea hierarchy fail only when assertions are enabled.
        assert name.equals("torn.omea") || name.startsWith("torn.omea.");
        return Logger.getLogger(name, "torn/omea/utils/logs");
    }

    public static Logger getFeedbackLogger() {
        return Logger.getLogger("feedback.torn.omea", "torn/omea/utils/logs");
    }
}
