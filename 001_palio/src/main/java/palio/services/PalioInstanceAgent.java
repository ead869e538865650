/*
 * Answers client service calls for one Palio instance, replying only to the "VERSIONS" question;
 * the notification hooks do nothing, so no listener state is kept.
 */
package palio.services;

import java.util.HashMap;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.Version;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioInstanceAgent implements ServiceAgent {
	private final Instance instance;
	
	public PalioInstanceAgent(Instance instance) {
		this.instance=instance;
	}
	
	public void removeNotificationListener(User user) {
		// nothing to do
	}
	public void addNotificationListener(User user) {
		// nothing to do
	}
	
	public void handleCall(Object question, Call call) throws OmeaException {
		// Replies with the server specification version, the instance's database version and the
		// required designer and database versions; other questions get no reply.
		if("VERSIONS".equals(question)) {
			HashMap versions=new HashMap(7);
			try {
				versions.put("PALIO",PalioServer.getSpecificationVersion());
				versions.put("DATABASE",instance.getDatabaseVersion());
				versions.put("REQUIRED_DESIGNER",Version.getRequiredDesignerVersion());
				versions.put("REQUIRED_DATABASE",Version.getRequiredDatabaseVersion());
				call.say(versions);
			} catch (PalioException e) {
				// If reading any version fails, the exception itself is sent as the reply instead
				// of a partial map.
				call.say(e);
			}
		}
	}
}
