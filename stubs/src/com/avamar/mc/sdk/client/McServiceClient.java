// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

import java.io.File;
import java.net.ConnectException;
import java.net.URL;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reaches the grid whose model is the JSON file named by the URL's host in the folder of the
 * system property mcs.dir (default stubs/mcs); without that file the grid cannot be reached.
 */
public class McServiceClient {
	private final Map<String, Object> model;
	private boolean connected;

	@SuppressWarnings("unchecked")
	public McServiceClient(String url) throws Exception {
		File file = new File(System.getProperty("mcs.dir", "stubs/mcs"), new URL(url).getHost() + ".json");
		if (!file.isFile())
			throw new ConnectException("Cannot reach " + url);
		model = new ObjectMapper().readValue(file, Map.class);
	}

	public McServiceStub connect(String user, String password, String domain, String locale) throws Exception {
		if (!model.get("id").equals(user) || !model.get("password").equals(password))
			throw new Exception("Login refused for " + user);
		connected = true;
		return new McServiceStub(model);
	}

	public void disconnect() {
		connected = false;
	}

	/** null until a login succeeds */
	public ServiceContent getServiceContent() {
		return connected ? new ServiceContent((String) model.get("version")) : null;
	}

	public ServiceInstanceMoref getServiceInstanceMoref() {
		return new ServiceInstanceMoref();
	}

	public TaskInfo waitForTask(TaskMoref task) {
		return new TaskInfo(task.result);
	}
}
