/*
 * Scans one backup grid through the service SDK and records its domain tree, clients and backups
 * in a database over the supplied JDBC connection. call runs scanGrid, which reads the grid's id
 * from the grids table, logs in through ServiceConnector and hands the root domain to
 * recurseSubdomains. That method walks domains depth first: it inserts each domain, reads its id
 * back, and passes it to populateClients, which does the same for clients and calls
 * processBackupInfo for their backups. The conn field and the running maximum creation time are
 * shared across this walk, and every write is committed once after it finishes.
 */
import com.avamar.mc.sdk.client.ArrayOfBackupInfo;
import com.avamar.mc.sdk.client.ArrayOfClientInfo;
import com.avamar.mc.sdk.client.ArrayOfDomainInfo;
import com.avamar.mc.sdk.client.ArrayOfDynamicProperties;
import com.avamar.mc.sdk.client.ArrayOfDynamicValues;
import com.avamar.mc.sdk.client.ArrayOfRetentionTag;
import com.avamar.mc.sdk.client.AxionSystem;
import com.avamar.mc.sdk.client.BackupFilter;
import com.avamar.mc.sdk.client.BackupInfo;
import com.avamar.mc.sdk.client.ClientInfo;
import com.avamar.mc.sdk.client.ClientMoref;
import com.avamar.mc.sdk.client.DateFilter;
import com.avamar.mc.sdk.client.DdrStorageMoref;
import com.avamar.mc.sdk.client.DomainInfo;
import com.avamar.mc.sdk.client.DomainMoref;
import com.avamar.mc.sdk.client.DpnStorageMoref;
import com.avamar.mc.sdk.client.McServiceClient;
import com.avamar.mc.sdk.client.McServiceStub;
import com.avamar.mc.sdk.client.NodeStatusInfo;
import com.avamar.mc.sdk.client.RetentionTag;
import com.avamar.mc.sdk.client.ServiceContent;
import com.avamar.mc.sdk.client.TaskInfo;
import com.avamar.mc.sdk.client.TaskMoref;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Returns scanGrid's result, so an executor's Future reports whether this grid's scan finished.
 */
public class DomainStructure implements Callable<Boolean> {
	/**
	 * Created by scanGrid before the walk starts; processBackupInfo waits for its tasks through
	 * it, so it is null until scanGrid connects.
	 */
	private ServiceConnector conn;
	private Statement statement;
	private Connection connection;
	/**
	 * Epoch milliseconds of the newest backup creation time seen in the whole walk. It starts at 1
	 * so that any real creation time replaces it; if no backup is found, the printed date is one
	 * millisecond after the epoch.
	 */
	private long max_backup_created_time = 1;
	private boolean debug = false;
	/**
	 * "replication" limits the walk to the /REPLICATE subtree and "backups" skips that subtree;
	 * any other value keeps both.
	 */
	private String whattoscan = "backups";
	private String username;
	private String password;
	private String grid;

	public DomainStructure(String whattoscan, Connection conn, Statement stmt,
			boolean debug, String grid, String username, String password) {
		this.whattoscan = whattoscan;
		this.statement = stmt;
		this.debug = debug;
		this.connection = conn;
		this.grid = grid;
		this.username = username;
		this.password = password;
	}

	@Override
	public Boolean call() throws Exception {
		return this.scanGrid(grid, username, password);
	}

	/**
	 * Scan the grid and store its domains, clients and backups in the database
	 * 
	 * @param grid
	 * @param username
	 * @param password
	 * @return true if the scan completed, false otherwise
	 */
	public Boolean scanGrid(String grid, String username, String password) {
		long start = System.currentTimeMillis();
		try {
			Vector<String> gridVector = null;
			String gridId = null;
			// If the grid name has no row, getFromDB returns an empty Vector and elementAt(0)
			// throws, so the scan stops here and returns false.
			try {
				// get grid id
				gridVector = getFromDB("Select id from grids where name=?",
						grid);
				gridId = gridVector.elementAt(0).toString();
			} catch (Exception e) {
				System.out.println("Grid Not found in database : " + grid);
				if (debug)
					e.printStackTrace();
				return false;
			}

			// connect to grid and login
			// Make connection and auth
			McServiceStub service = null;
			ServiceContent serviceContent = null;
			// A failure inside connect is only printed there and leaves a null client or stub; the
			// getServiceContent call can then throw, and this block turns that into a false
			// result.
			try {
				conn = new ServiceConnector();
				service = conn.connect(username, password, grid);
				serviceContent = conn.service_client.getServiceContent();
			} catch (Exception e) {
				System.out
						.println("Cannot connect to "
								+ grid
								+ ", Please check username and password");
				return false;
			}
			// Without service content nothing is scanned, yet the method still disconnects and
			// returns true.
			if (serviceContent != null) {
				DomainMoref rootDomain = serviceContent.getRootDomain();
				if (debug)
					System.out.format("%-10s%-50s\n", "Root ", ": "
							+ rootDomain.getDescription() + "\t"
							+ rootDomain.getValue() + "\t"
							+ rootDomain.getName());
				// go recursively through all the domains and store in DB
				recurseSubdomains(rootDomain, service, Integer.parseInt(gridId));
				// The whole domain, client and backup walk for this grid is committed in one step
				// here.
				commit();
			} else {
				System.out
						.println("Cannot connect to Webservice, Make sure username and password are correct");
			}
			System.out.println("Most Recent Backup Created Time : "
					+ new Date(max_backup_created_time).toString());
			conn.disconnect();
			System.out.println("Scanning Completed for : " + grid);
		} catch (Exception e) {
			System.out.println("Error : " + e.getMessage());
			if (debug)
				e.printStackTrace();
			return false;
		}
		// Done!
		long end = System.currentTimeMillis();
		System.out.println("Time Taken for scanning \"" + grid + "\": "
				+ elapsedTime(start, end));
		return true;
	}

	/**
	 * Splits the gap into days, hours, minutes, seconds and milliseconds. Leading zero units are
	 * left out, but once one unit is printed, every lower unit is printed even when zero;
	 * milliseconds always are. Example: 3,725,042 ms gives 0 days, 1 hour, a remainder of 125,042,
	 * then 2 minutes, 5 seconds and 42 ms, so the result is "1 Hrs 2 Min 5 Sec 42 ms " with a
	 * trailing space.
	 */
	public static String elapsedTime(long start, long end) {
		String str = "";
		long lgtime = end - start;
		long numOfDays = 0;
		long numOfHours = 0;
		long numOfMinutes = 0;
		long numOfSeconds = 0;
		long numOfMilliseconds = 0;
		if (lgtime >= 24 * 3600 * 1000) {
			numOfDays = lgtime / (24 * 3600 * 1000);
		}
		lgtime = lgtime % (24 * 3600 * 1000);
		if (lgtime >= 3600 * 1000) {
			numOfHours = lgtime / (3600 * 1000);
		}
		lgtime = lgtime % (3600 * 1000);
		if (lgtime >= 60 * 1000) {
			numOfMinutes = lgtime / (60 * 1000);
		}
		lgtime = lgtime % (60 * 1000);
		if (lgtime >= 1000) {
			numOfSeconds = lgtime / (1000);
		}
		lgtime = lgtime % (1000);
		numOfMilliseconds = lgtime;
		if (numOfDays > 0)
			str += numOfDays + " Days ";
		if (numOfDays != 0 || numOfHours > 0)
			str += numOfHours + " Hrs ";
		if (numOfDays != 0 || numOfHours != 0 || numOfMinutes > 0)
			str += numOfMinutes + " Min ";
		if (numOfDays != 0 || numOfHours != 0 || numOfMinutes != 0
				|| numOfSeconds > 0)
			str += numOfSeconds + " Sec ";
		str += numOfMilliseconds + " ms ";
		return str;
	}

	/**
	 * A failed commit is only printed, so scanGrid still reports success afterwards.
	 */
	public void commit() {
		try {
			connection.commit();
		} catch (SQLException e) {
			System.out.println("Error : " + e.getMessage());
			if (debug)
				e.printStackTrace();
		}
	}

	/**
	 * Call Dynamic properties and get Node and system id info for each grid
	 * object
	 * 
	 * @param gridId
	 * @param service
	 * @param serviceContent
	 */
	private void gridinfo(int gridId, McServiceStub service,
			ServiceContent serviceContent) {
		// Reads the dpnStorage dynamic property and uses it only when the service returns exactly
		// as many values as were requested, here one; otherwise dpnStorage stays null and is still
		// passed to the later calls.
		try {
			DpnStorageMoref dpnStorage = null;
			// get node info
			try {
				ArrayOfDynamicProperties dynpr = new ArrayOfDynamicProperties();
				dynpr.addDynamicProperty("dpnStorage");
				// Get Dynamic propreties
				ArrayOfDynamicValues values = service.getDynamicProperty(
						serviceContent.getBackendStorageService(), dynpr);
				if (values != null
						&& values.getDynamicValue().length == dynpr
								.getDynamicProperty().length)
					dpnStorage = (DpnStorageMoref) values.getDynamicValue()[0]
							.getValue();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// get systems info
			String systemsql = null;
			String nodesql = null;
			AxionSystem[] axions = service.getAllAxionSystems(dpnStorage)
					.getAxionSystem();
			// systemsql is rebuilt on each pass, so only the last system's id ends up in the
			// update.
			for (int i = 0; axions != null && i < axions.length; i++) {
				String systemId = axions[i].getGsanSystemId();
				systemsql = "update grids set systemid='" + systemId
						+ "' where id=" + gridId;
			}
			NodeStatusInfo[] nodeInfos = service
					.getNodeStatusInfoList(dpnStorage).getNodeStatusInfo();
			if (nodeInfos != null) {
				// node_num is set to the number of node status entries returned.
				nodesql = "update grids set node_num=" + nodeInfos.length
						+ " where id=" + gridId;
			}
			// get systems and nodes
			insertintoDB(nodesql);
			insertintoDB(systemsql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recursivley scan all the domains and sub-domains in the grid
	 * 
	 * @param parent
	 * @param service
	 * @param gridId
	 */
	private void recurseSubdomains(DomainMoref parent, McServiceStub service,
			int gridId) {
		try {
			// insert domain into database
			String domainSql = "insert into domains (name,cid,descr,gridid) values (?,?,?,?)";
			insertintoDB(domainSql, parent.getName(), parent.getValue(),
					parent.getDescription(), gridId);
			String sql = "select id from domains where name=? and cid=? and descr=? and gridid=?";
			Vector<String> domainVector = getFromDB(sql, parent.getName(),
					parent.getValue(), parent.getDescription(), gridId);
			int domainId = Integer
					.parseInt(domainVector.elementAt(0).toString());

			// Insert Clients in current domain
			populateClients(parent, service, domainId);

			// Children are listed one level at a time; each child recurses through this method.
			ArrayOfDomainInfo domains = service
					.getDomainInfoList(parent, false);
			if (domains != null) {
				DomainInfo[] di = domains.getDomainInfo();
				if (di != null) {
					for (DomainInfo d : di) {
						// The path is built from directory and name, and doubled slashes are
						// collapsed: directory "/" and name "clients" give "//clients", which
						// becomes "/clients".
						String path = (d.getDirectory() + "/" + d.getName())
								.replaceAll("//", "/");

						// replication scans only the REPLICATE dir, backup
						// scans skip it
						if (whattoscan.equals("replication")
								? !path.startsWith("/REPLICATE")
								: whattoscan.equals("backups")
										&& path.startsWith("/REPLICATE")) {
							// With "replication", any path outside /REPLICATE is skipped; with
							// "backups", any path inside it is skipped; with any other value, this
							// test never skips.
							continue;
						}

						if (path.startsWith("/MC_SYSTEM"))
							continue; // skip /MC_SYSTEM dir

						if (debug)
							System.out.format("%-8s%-50s%-8s%-50s\n", "Domain ",
									path, "Parent ", parent.getDescription());
						// get domain
						DomainMoref dm = new DomainMoref();
						dm.setName(d.getName());
						dm.setValue(d.getId());
						dm.setDescription(path);
						// scan subdomains
						recurseSubdomains(dm, service, gridId);
					} // end of for loop
				} // end of if DomainInfo not null
			} // end of if DomainInfoList not null
		} catch (Exception ex) {
			// An exception abandons this domain's remaining children, but the caller's loop goes
			// on with its siblings.
			ex.printStackTrace();
		}
	}

	/**
	 * Populate Clients in current domain
	 * 
	 * @param group
	 * @param service
	 * @param domainId
	 */
	private void populateClients(DomainMoref group, McServiceStub service,
			int domainId) {
		try {
			ArrayOfClientInfo clients = null;
			// The /REPLICATE prefix of the domain path decides whether replicate clients or
			// ordinary clients are listed.
			if (group.getDescription().startsWith("/REPLICATE")) {
				clients = service.getReplicateClientInfoList(group, false);
			} else {
				clients = service.getClientInfoList(group, false);
			}
			if (clients != null) {
				ClientInfo[] ci = clients.getClientInfo();
				if (ci != null) {
					for (ClientInfo info : ci) {
						String path = (info.getDirectory() + "/" + info
								.getName()).replaceAll("//", "/");
						String cversion = info.getClientVersion();
						// A null or blank version, or exactly "unKnown" after trimming, is stored
						// as "NA".
						if (cversion == null || cversion.trim().equals("")
								|| cversion.trim().equals("unKnown"))
							cversion = "NA";
						if (debug)
							System.out.format("Client : %-50s\n", path);
						// push into DB
						String sql;
						sql = "insert into clients (name,cid,descr,domainid,version) values (?,?,?,?,?)";
						insertintoDB(sql, info.getName(), info.getId(), path,
								domainId, cversion);
						// Same insert-then-reselect pattern as for domains; the first matching id
						// wins when duplicates exist.
						sql = "select id from clients where name=? and cid=? and descr=? and domainid=?";
						Vector<String> clientVector = getFromDB(sql,
								info.getName(), info.getId(), path, domainId);
						int clientId = Integer.parseInt(clientVector.elementAt(
								0).toString());

						// scan Backups for clients
						ClientMoref cm = new ClientMoref();
						cm.setName(info.getName());
						cm.setValue(info.getId());
						cm.setDescription(path);
						// This progress line prints whether or not debug is on, one line for each
						// client.
						System.out
								.format("%-40s%-70s\n", grid, "Scanning : "
										+ path);
						processBackupInfo(cm, service, clientId);

					} // end of for
				}
			}

		} catch (Exception ex) {
			// A failure here, such as a missing client id, skips the rest of this domain's
			// clients; failures inside processBackupInfo are caught there instead.
			System.out.println("Error While processing domain : "
					+ group.getDescription() + " " + ex.getMessage());
			if (debug)
				ex.printStackTrace();
		}
	}

	/**
	 * Insert Backups related info into Database
	 * 
	 * @param clientMoref
	 * @param service
	 * @param clientId
	 */
	private void processBackupInfo(ClientMoref clientMoref,
			McServiceStub service, int clientId) {
		try {
			// Clients whose path contains these markers keep their client row but get no backup
			// rows.
			if (clientMoref.getDescription().contains("EM_BACKUPS")
					|| clientMoref.getDescription().contains("MC_BACKUPS")
					|| clientMoref.getDescription().contains("AVI_BACKUPS")) {
				return;
			}
			Calendar after = Calendar.getInstance();
			// Calendar months start at zero, so this is February 1, 2000, at the current time of
			// day; before is the last day of the current month at the current time.
			after.set(2000, 1, 1);
			Calendar before = Calendar.getInstance();
			before.set(Calendar.DAY_OF_MONTH,
					before.getActualMaximum(Calendar.DAY_OF_MONTH));
			BackupFilter backup_filter = new BackupFilter();
			DateFilter df = new DateFilter();
			df.setAfter(after);
			df.setBefore(before);
			backup_filter.setDateFilter(df);

			// Run Asynchronously
			TaskMoref taskMoref = service.getClientBackupInfoList_Task(
					clientMoref, backup_filter);
			// The backup list is requested as a task, and waitForTask blocks until that task ends.
			TaskInfo task = conn.service_client.waitForTask(taskMoref);
			BackupInfo[] backups = null;
			// A null or non-list task result makes this client's backups be skipped, with a
			// message.
			try {
				ArrayOfBackupInfo backinfo = (ArrayOfBackupInfo) task
						.getResult();
				backups = backinfo.getBackupInfo();
			} catch (Exception e) {
				System.out.println("Error While Processing Client : "
						+ clientMoref.getDescription() + " " + e.getMessage());
				if (debug)
					e.printStackTrace();
				return;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; backups != null && i < backups.length; i++) {
				String dateString;
				// An expiration time of 0 becomes a null string, which bindParams stores as SQL
				// NULL.
				if (backups[i].getExpirationTime() == 0) {
					dateString = null;
				} else {
					dateString = sdf.format(new Date(backups[i]
							.getExpirationTime()));
				}
				// Each tag adds one letter in tag order, so daily then monthly gives "DM".
				// Unmatched values add nothing, and a backup with no tags gets an empty string.
				ArrayOfRetentionTag RetTags = backups[i].getRetentionTag();
				RetentionTag[] rts = RetTags.getRetentionTag();
				String RetentionTags = "";
				for (RetentionTag rtt : rts) {
					if (rtt.getValue().equalsIgnoreCase("daily")) {
						RetentionTags += "D";
					} else if (rtt.getValue().equalsIgnoreCase("weekly")) {
						RetentionTags += "W";
					} else if (rtt.getValue().equalsIgnoreCase("monthly")) {
						RetentionTags += "M";
					} else if (rtt.getValue().equalsIgnoreCase("yearly")) {
						RetentionTags += "Y";
					} else if (rtt.getValue().equalsIgnoreCase("none")) {
						RetentionTags += "N";
					}
				}
				String name = "";
				// Note : backups[i].getStorage().getName() Returns me correct
				// results in case DDR only
				try {
					// Only DDR storage gives a useful name; any other storage gets a fixed label,
					// and an exception leaves the name empty.
					if (backups[i].getStorage() instanceof DdrStorageMoref) {
						name = backups[i].getStorage().getName();
					} else {
						name = "Avamar";
					}
				} catch (Exception e) {
				}

				if (debug)
					System.out.format("%-50s%-50s%-50s%-50s\n",
							clientMoref.getDescription(), backups[i].getName(),
							backups[i].getStorage().getName(), name);
				if (backups[i].getCreationTime() > this.max_backup_created_time)
					max_backup_created_time = backups[i].getCreationTime();
				// The backup name fills both label and backname. Values that are not Integer,
				// including both formatted dates, are bound as text by bindParams.
				String sql = "insert into backups (label,bytes,type,created,expiry,plugin,retention,server,backname,backvalue,backdescr,clientid) values (?,?,?,?,?,?,?,?,?,?,?,?)";
				insertintoDB(sql,
						backups[i].getName(),
						backups[i].getSize(),
						backups[i].getType(),
						sdf.format(new Date(backups[i].getCreationTime())),
						dateString,
						backups[i].getPlugin().getDescription(),
						RetentionTags,
						name,
						backups[i].getName(),
						backups[i].getId(),
						backups[i].getDescription(),
						clientId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a query that has no bound parameters.
	 */
	public Vector<String> getFromDB(String sql) {
		return getFromDB(sql, new Object[0]);
	}

	/**
	 * Returns every column of every row, flattened in row order: two rows of two columns give
	 * [r1c1, r1c2, r2c1, r2c2]. On error it returns whatever was collected so far, possibly empty,
	 * and never null.
	 */
	private Vector<String> getFromDB(String sql, Object... params) {
		Vector<String> values = new Vector<String>();
		if (debug)
			System.out.println("Query : " + sql);
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			bindParams(ps, params);
			ResultSet r = ps.executeQuery();
			int numCols = r.getMetaData().getColumnCount();
			while (r.next()) {
				for (int i = 1; i <= numCols; i++) {
					if (debug)
						System.out.println("Result : " + r.getString(i));
					values.add(r.getString(i));
				}
			}
			r.close();
		} catch (Exception e) {
			System.err.println("Error : " + e.getMessage());
			if (debug)
				e.printStackTrace();
		}
		return values;
	}

	/**
	 * Errors are printed to stderr and not thrown, so callers carry on; domains and clients then
	 * depend on their follow-up select to notice a missing row.
	 */
	private void insertintoDB(String sql, Object... params) {
		try {
			if (debug)
				System.out.println("Query : " + sql);
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				bindParams(ps, params);
				int result = ps.executeUpdate();
				if (debug)
					System.out.println("Result : " + result);
			}
		} catch (Exception e) {
			System.err.println("Error : " + e.getMessage());
			if (debug)
				e.printStackTrace();
		}
	}

	/**
	 * Bind query parameters; integers stay numeric, null stays NULL,
	 * everything else is bound as text
	 */
	private static void bindParams(PreparedStatement ps, Object... params)
			throws SQLException {
		// JDBC indexes start at 1, so for (name, cid, descr, 5) the 5 goes to index 4 through
		// setInt. A null goes through setString as SQL NULL.
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof Integer)
				ps.setInt(i + 1, (Integer) params[i]);
			else
				ps.setString(i + 1, params[i] == null ? null : String.valueOf(params[i]));
		}
	}

	/**
	 * Holds the SDK client and stub. connect must succeed before getServiceContent or
	 * getRootDomain, which otherwise throw NullPointerException.
	 */
	protected static class ServiceConnector {

		McServiceClient service_client = null;
		McServiceStub service_stub = null;

		private McServiceStub connect(String username, String password,
				String gridName) {

			XTrustProvider.install();
			String serverPort = "9443";
			String domain = "/";
			String locale = "en_US";
			String url = "https://" + gridName + ":" + serverPort
					+ "/services/mcService";
			service_client = null;
			try {
				service_client = new McServiceClient(url);
				service_stub = service_client.connect(username, password, domain, locale);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return service_stub;
		}

		/**
		 * The fields are cleared only when the SDK disconnect call succeeds.
		 */
		private void disconnect() {
			if (service_client != null) {
				try {
					service_client.disconnect();
					service_client = null;
					service_stub = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public DomainMoref getRootDomain() {
			return getServiceContent().getRootDomain();
		}

		public McServiceClient getMcServiceClient() {
			return service_client;
		}

		public McServiceStub getService() {
			return service_stub;
		}

		public ServiceContent getServiceContent() {
			return service_client.getServiceContent();
		}

	}

}
