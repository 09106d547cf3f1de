// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Answers from the grid model: id, password, version, systemId, hfsaddr, nodes, preferences
 * ("path/name": value), replDestinations (host, username, password) and domains (path: its
 * clients, each with name, id, version and backups). An empty list comes back as a null array.
 */
@SuppressWarnings("unchecked")
public class McServiceStub {
	private final Map<String, Object> model;

	McServiceStub(Map<String, Object> model) {
		this.model = model;
	}

	static long time(String date) {
		try {
			return date == null ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static <T> T[] array(List<T> list, T[] empty) {
		return list.isEmpty() ? null : list.toArray(empty);
	}

	private Map<String, List<Map<String, Object>>> domains() {
		return (Map<String, List<Map<String, Object>>>) model.get("domains");
	}

	public Calendar currentTime(ServiceInstanceMoref serviceInstance) {
		return Calendar.getInstance();
	}

	public ArrayOfDynamicValues getDynamicProperty(Moref object, ArrayOfDynamicProperties properties) {
		List<DynamicValue> values = new ArrayList<DynamicValue>();
		for (String name : properties.getDynamicProperty())
			if (name.equals("dpnStorage"))
				values.add(new DynamicValue(new DpnStorageMoref()));
		return new ArrayOfDynamicValues(array(values, new DynamicValue[0]));
	}

	public ArrayOfAxionSystem getAllAxionSystems(DpnStorageMoref storage) {
		return new ArrayOfAxionSystem(new AxionSystem[] {
				new AxionSystem((String) model.get("systemId"), (String) model.get("hfsaddr")) });
	}

	public ArrayOfNodeStatusInfo getNodeStatusInfoList(DpnStorageMoref storage) {
		List<NodeStatusInfo> nodes = new ArrayList<NodeStatusInfo>();
		for (int i = 0; i < (Integer) model.get("nodes"); i++)
			nodes.add(new NodeStatusInfo());
		return new ArrayOfNodeStatusInfo(array(nodes, new NodeStatusInfo[0]));
	}

	public String getPreferenceString(SystemServiceMoref system, PreferenceInfo preference, String defaultValue) {
		Object value = ((Map<String, Object>) model.get("preferences")).get(preference.path + "/" + preference.name);
		return value == null ? defaultValue : (String) value;
	}

	public ArrayOfReplDestinationInfo getReplDestinationInfoList(DomainMoref domain, boolean recursive) {
		List<ReplDestinationInfo> list = new ArrayList<ReplDestinationInfo>();
		for (Map<String, String> d : (List<Map<String, String>>) model.get("replDestinations"))
			list.add(new ReplDestinationInfo(d.get("host"), d.get("username"), d.get("password")));
		return new ArrayOfReplDestinationInfo(array(list, new ReplDestinationInfo[0]));
	}

	/** the sub-domains right below the domain whose id (its path) is given */
	public ArrayOfDomainInfo getDomainInfoList(DomainMoref parent, boolean recursive) {
		List<DomainInfo> list = new ArrayList<DomainInfo>();
		for (String path : domains().keySet()) {
			int slash = path.lastIndexOf('/');
			String directory = slash == 0 ? "/" : path.substring(0, slash);
			if (!path.equals("/") && directory.equals(parent.getValue()))
				list.add(new DomainInfo(directory, path.substring(slash + 1), path));
		}
		return new ArrayOfDomainInfo(array(list, new DomainInfo[0]));
	}

	public ArrayOfClientInfo getClientInfoList(DomainMoref domain, boolean recursive) {
		List<ClientInfo> list = new ArrayList<ClientInfo>();
		List<Map<String, Object>> clients = domains().get(domain.getValue());
		for (int i = 0; clients != null && i < clients.size(); i++) {
			Map<String, Object> c = clients.get(i);
			list.add(new ClientInfo(domain.getValue(), (String) c.get("name"), (String) c.get("id"),
					(String) c.get("version")));
		}
		return new ArrayOfClientInfo(array(list, new ClientInfo[0]));
	}

	public ArrayOfClientInfo getReplicateClientInfoList(DomainMoref domain, boolean recursive) {
		return getClientInfoList(domain, recursive);
	}

	/** the client's backups created between the filter's dates, as a finished task */
	public TaskMoref getClientBackupInfoList_Task(ClientMoref client, BackupFilter filter) {
		List<BackupInfo> list = new ArrayList<BackupInfo>();
		long after = filter.dateFilter.after.getTimeInMillis(), before = filter.dateFilter.before.getTimeInMillis();
		for (List<Map<String, Object>> clients : domains().values())
			for (Map<String, Object> c : clients)
				if (c.get("id").equals(client.getValue()))
					for (Map<String, Object> b : (List<Map<String, Object>>) c.get("backups")) {
						BackupInfo backup = new BackupInfo(b, (String) model.get("hfsaddr"));
						if (backup.getCreationTime() > after && backup.getCreationTime() < before)
							list.add(backup);
					}
		return new TaskMoref(new ArrayOfBackupInfo(array(list, new BackupInfo[0])));
	}
}
