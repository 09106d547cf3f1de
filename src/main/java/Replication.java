/*
 * Builds a replication status report for the local backup grid and the grids it replicates to. The
 * constructor drives the whole run. It rebuilds an embedded H2 schema, opens a pooled connection
 * to the local MCS web service and reads system and mail preferences. It then collects Grid
 * entries, from plugin destinations on MCS 7 or later or from config files named in user dpn's
 * crontab otherwise. Each Grid goes, with the shared JDBC connection and statement, to a
 * DomainStructure task on a thread pool. After every task finishes, report views are queried,
 * turned into JSON, embedded in an AngularJS page, written to disk and optionally mailed, and the
 * JVM exits.
 */
import com.avamar.mc.sdk.client.ArrayOfDynamicProperties;
import com.avamar.mc.sdk.client.ArrayOfDynamicValues;
import com.avamar.mc.sdk.client.AxionSystem;
import com.avamar.mc.sdk.client.BackendStorageServiceMoref;
import com.avamar.mc.sdk.client.DomainMoref;
import com.avamar.mc.sdk.client.DpnStorageMoref;
import com.avamar.mc.sdk.client.McServiceClient;
import com.avamar.mc.sdk.client.McServiceStub;
import com.avamar.mc.sdk.client.PreferenceInfo;
import com.avamar.mc.sdk.client.ReplDestinationInfo;
import com.avamar.mc.sdk.client.ServiceContent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.codehaus.jackson.map.ObjectMapper;

public class Replication{

	/**
	 * When true, queries, command output and stack traces are printed; the flag is also passed to
	 * each DomainStructure task and to the JavaMail session.
	 */
	boolean debug = false;
	/**
	 * Set from the constructor's emailit argument; the written report is mailed only when this is
	 * true.
	 */
	boolean sendemail = false;
	/**
	 * Threads per available processor in the grid-scanning pool; with 4 processors the pool holds
	 * 12 threads.
	 */
	public int MAX_PARALLEL_PER_PROCESSOR = 3;
	/**
	 * Starts as the key under which initialize pools the local connection. The constructor later
	 * overwrites it with the address reported by the grid's systems, and that address becomes the
	 * local grid's name in the database.
	 */
	public String hostname = "localhost";
	/**
	 * Pooled connection managers keyed by the grid string given to addConnection; closeConnections
	 * disconnects every entry at the end of the run.
	 */
	public Map<String, ConnectionManager> localpool = new ConcurrentHashMap<String, ConnectionManager>();
	
	/**
	 * Single H2 connection and statement opened by setUpDatabase; inserts, report queries and
	 * every DomainStructure task all share them.
	 */
	public Connection con;
	public Statement stmt;
	/**
	 * Grids to scan, filled by the constructor and by parseReplFiles. When the service connection
	 * exists, the first entry is the local grid with scan object "backups"; destinations use
	 * "replication".
	 */
	List<Grid> grids = null;
	/**
	 * Mail relay and sender address read from MCS preferences; each falls back to an empty string
	 * when its preference is unset.
	 */
	private String smtphost,emailsender;
	/**
	 * Gsan system id of the last AxionSystem returned; it appears only in the mail text.
	 */
	String sysid=null;
	

	/**
	 * Runs one report with debug output off and mailing on; the constructor itself ends the
	 * process with System.exit.
	 */
	public static void main(String[] args) {
		new Replication(false, true);

	}
	
	/**
	 * Assembles the page in a fixed order: the head and the opening of the Angular controller, the
	 * two JSON assignments, the table markup, then the footer. repl and nonrepl are pasted
	 * directly as the right-hand sides of $scope.replicated and $scope.nonreplicated, so each must
	 * be a valid JavaScript expression, normally a JSON array.
	 */
	public StringBuffer getTemplate(String repl, String nonrepl, String timetaken, String gendate) {
		StringBuffer sb = new StringBuffer();
		
		String htmltemplatestart = "<!doctype html>\r\n"
				+ "<html ng-app=\"ReportApp\">\r\n" + "  <head>\r\n"
				+ "    <script src=\"http://ajax.googleapis.com/ajax/libs/angularjs/1.2.8/angular.js\"></script>\r\n"
				+ "    <script src=\"http://angular-ui.github.io/bootstrap/ui-bootstrap-tpls-0.10.0.js\"></script>\r\n"
				+ "     <script src=\"http://code.jquery.com/jquery-1.9.1.js\"></script>\r\n"
				+ "   <link href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.0/css/bootstrap.min.css\" rel=\"stylesheet\">\r\n"
				+ "    <link href=\"http://netdna.bootstrapcdn.com/font-awesome/4.0.3/css/font-awesome.css\" rel=\"stylesheet\">\r\n"
				+ "    <link href=\"http://netdna.bootstrapcdn.com/bootstrap/3.0.3/css/bootstrap.min.css\" rel=\"stylesheet\">\r\n"
				+ "    <title>ProxyCP Replication Report</title>\r\n"
				+ "  </head>\r\n" + "  <script>\r\nangular.module('ReportApp', ['ui.bootstrap']);\r\n"
				+ "var TabsDemoCtrl = function ($scope) {\r\n "
				+ "\r\n";
		
		String replstr = "      $scope.replicated =\r\n"+repl+";"+"\r\n";		
		// The closing brace here ends the TabsDemoCtrl function opened in the head, so this piece
		// must come after replstr and before htmltemplatemid.
		String nonrepstr = "\t\t\t  $scope.nonreplicated =\r\n"+nonrepl+";"	+ "}\r\n";

		// Cell bindings must match the map keys the constructor puts in each JSON row: client,
		// domain, src, dst, backup, replicas, daysbehind and gbsbehind for replicated rows, and
		// client, domain, backup, latest and total for the others. Each input row feeds a filter
		// that narrows the ng-repeat below it.
		String htmltemplatemid = "      </script>\r\n"
				+ "  <body>\r\n"
				+ "\r\n"
				+ "<div ng-controller=\"TabsDemoCtrl\">\r\n"
				+ "\r\n"
				+ "  <tabset>\r\n"
				+ "          <tab heading=\"Replicating Client\">\r\n"
				+ "                <table class=\"table table-bordered table-hover table-striped tablesorter \">\r\n"
				+ "               <tr><td>Client</td><td>Domain</td><td>Source Grid</td><td>Destination Grid</td><td>Backups</td><td>Replicas</td><td>Days Behind</td><td>GB's Behind</td></tr>\r\n"
				+ "               <tr><td><input type=\"text\" ng-model=\"client\"></td><td><input type=\"text\" ng-model=\"domain\"></td><td><input type=\"text\" ng-model=\"src\"></td><td><input type=\"text\" ng-model=\"dst\"></td><td><input type=\"number\" ng-model=\"bkps\"></td><td><input type=\"number\" ng-model=\"replicas\"></td><td><input type=\"number\" ng-model=\"daysbehind\"></td><td><input type=\"number\" ng-model=\"gbsbehind\"></td></tr>\r\n"
				+ "\r\n"
				+ "               <tr ng-repeat=\"d in replicated| filter:client|filter:domain|filter:src|filter:dst|filter:bkps|filter:replicas|filter:daysbehind|filter:gbsbehind\" >\r\n"
				+ "                   <td align=\"left\">{{d.client}}</td><td align=\"left\">{{d.domain}}</td><td align=\"left\">{{d.src}}</td><td>{{d.dst}}</td><td align=\"right\">{{d.backup}}</td><td align=\"right\">{{d.replicas}}</td><td align=\"right\">{{d.daysbehind}}</td><td align=\"right\">{{d.gbsbehind | number:2}}</td>\r\n"
				+ "               </tr>\r\n" + "            </table>\r\n"
				+ "      </tab>\r\n"
				+ "    <tab heading=\"Non Replicating Client\">\r\n"
				+ "                 <table class=\"table table-bordered table-hover table-striped tablesorter\">\r\n"
				+ "               <tr><td>Client</td><td>Domain</td><td>Backups</td><td>Latest Backup</td><td>Total GB's</td></tr>\r\n"
				+ "               <tr><td><input type=\"text\" ng-model=\"cli\"></td><td><input type=\"text\" ng-model=\"dom\"></td><td><input type=\"number\" ng-model=\"bkp\"></td><td><input type=\"text\" ng-model=\"lat\"></td><td><input type=\"number\" ng-model=\"tot\"></td></tr>\r\n"
				+ "             <tr ng-repeat=\"r in nonreplicated| filter:cli|filter:dom|filter:bkp|filter:lat|filter:tot\" >\r\n"
				+ "                   <td align=\"left\">{{r.client}}</td><td align=\"left\">{{r.domain}}</td><td align=\"right\">{{r.backup}}</td><td align=\"right\">{{r.latest}}</td><td align=\"right\">{{r.total | number:2}}</td>\r\n"
				+ "             </tr>\r\n" + "            </table>\r\n" + "\r\n"
				+ "</tab>\r\n" + "  </tabset>\r\n";
		
		// gendate and timetaken are inserted exactly as passed, with no escaping.
		String htmltemplateend ="    <p>Report Generated on : "+gendate+",Time Taken          : "
				+ timetaken
				+ "</p>\r\n"
				+ "  \r\n"
				+ "</div>\r\n"
				+ "  </body>\r\n" + "</html>\r\n" + "";
		

		sb.append(htmltemplatestart);
		sb.append(replstr);
		sb.append(nonrepstr);
		sb.append(htmltemplatemid);
		sb.append(htmltemplateend);
		return sb;
	}
	
	/**
	 * This is the main method which will detect the type of replication i.e, through Plugin/repl-cron.
	 * Once it is detected kick off a thread to scan domains and clients 
	 * Once the clients domains and backups are scanned write it to database.
	 * Once all grids are scanned, generate a html report and send it in an email 
	 * @param debug
	 */

	public Replication(boolean debug,boolean emailit) {
		
		String username = System.getProperty("user.name");

		// Outside Windows, any user other than root ends the process with status 0 before any
		// database or network work is done.
		if (!isWindows() && !username.toLowerCase().equals("root"))
		{
			System.out.println("Please run the script as user \"root\"");
			System.exit(0);
		}
		
		// Start time for the elapsedTime figure shown in the report footer.
		long starttime = System.currentTimeMillis();
		this.debug = debug;
		this.sendemail = emailit;

		// initialise database and connections
		setUpDatabase();
		// setUpDatabase must run first because every getFromDB and insertintoDB call needs con and
		// stmt. initialize then pools the local connection under hostname, the same key
		// getConnection reads back.
		initialize();
		ConnectionManager  connmgr =  getConnection(hostname);
	
		// A dead pooled connection gets one reconnect attempt; the outcome is only printed, and
		// the run continues either way.
		if (!connmgr.isConnected())
		{
			System.out.println("Dead Connection "+hostname +" Reconnecting");
			if (connmgr.connect()){
				System.out.println("Connected " + hostname);
			}
			else
			{
				System.out.println("Re-connection Failed " + hostname);
			}
		}
		else
		{
			System.out.println("Active Connection "+ hostname);
		}
		
		SimpleDateFormat sdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ServiceConnector conn = null;
		// Index 0 holds the id and index 1 the password read from the user settings file; both are
		// null if no match was found.
		String[] userpass = getLocalUsernamePassword();
		 grids = new ArrayList<Grid>();
		 
		 
		try {

			//Get Connection from Connection Object
			conn = connmgr.getServiceConnection();
			
			if (conn!=null)
			{
							
				//Get Webservices object from Connection Manager
				
				McServiceStub stub = connmgr.getService();
				
				// The root domain and version are read once here and reused later for the version
				// switch and the plugin destination lookup.
				ServiceContent content = conn.service_client.getServiceContent();
				DomainMoref root_domain = content.getRootDomain();
				String version = content.getAbout().getVersion();
				
				AxionSystem[] systems = stub.getAllAxionSystems(
						getDpnStorage(stub, content)).getAxionSystem();
				// Each system overwrites sysid and hostname, so with several systems the last one
				// returned wins.
				if (systems != null) {
					for (int i = 0; i < systems.length; i++) {
						sysid = systems[i].getGsanSystemId();
						hostname = systems[i].getHfsAddr();
						
					}
				}
				// The local grid is scanned for its own backups. It is stored once with thisgrid
				// TRUE, and later repl inserts and every report view use that flag to find the
				// source grid.
				Grid thisgrid = new Grid();
				thisgrid.setName(hostname);
				thisgrid.setUsername(userpass[0]);
				thisgrid.setPassword(userpass[1]);
				thisgrid.setScanobject("backups");
				grids.add(thisgrid);

				if (getFromDB("select id from grids where name='"+hostname+"'").size() == 0 )
				{
					insertintoDB("insert into grids (name,thisgrid) values ('"+hostname+"','TRUE')");
				}
				
				
				System.out.format("%-20s%-35s\n", "System ID", ": "+sysid);
				try {
					
					// One PreferenceInfo is reused: path and name are reset before each read. The
					// third argument is the value returned when the preference is absent.
					PreferenceInfo pi = new PreferenceInfo();
					pi.setPath("com/avamar/mc");
					pi.setName("hfsaddr");
					String addr = stub.getPreferenceString(
							content.getSystemService(), pi, "localhost");
					
					pi.setPath("com/avamar/asn/module/mail");
					pi.setName("smtpHost");
					smtphost = stub.getPreferenceString(
							content.getSystemService(), pi, "");
					System.out.format("%-20s%-35s\n", "Smtp Host", ": "+smtphost);
					pi.setName("admin_mail_sender_address");
					emailsender = stub.getPreferenceString(
							content.getSystemService(), pi, "");
					System.out.format("%-20s%-35s\n", "Email Sender", ": "+emailsender);
					
					// The hfsaddr preference becomes a further grids row only if no row of that
					// name exists; with no thisgrid value it takes the column default of false.
					Vector<String> ret = getFromDB("select name from grids where name='"
							+ addr + "'");
					if (ret == null || ret.size() <= 0) {
						insertintoDB("insert into grids (name) values ('"
								+ addr + "')");
					}

				} catch (Exception e) {
					// Any failure while reading preferences ends the process with status 1.
					System.out.println("Error : " + e.getMessage());
					
					if (debug)
						e.printStackTrace();
					System.out.println("Cannot connect to Webservices, Check MCS is up and running");
					System.exit(1);
				}
				
				System.out.format("%-20s%-35s\n", "MCS Version ", ": "+version);
				
				// The major version is the number before the first dot. Below 7, destinations can
				// only come from the crontab-listed config files.
				if (Integer.parseInt(version.split("\\.")[0]) < 7) {
					System.out
							.println("MCS < 7, Reverting to Legacy Replication....");
					// Revert to replication through replication config files
					System.out.println("Scanning for local replication file");
					// If no config file names are found, the run disconnects and exits with status
					// 0, so no report is produced.
					if (!processReplConfigFile()) {
						System.out
								.println("No repl_conf files found...Terminating..");
						conn.disconnect();
						System.exit(0);
					}

				} else {
					// Version >= 7 plugin based replication
					ReplDestinationInfo[] reps = null;
					// A failed destination lookup is only printed; reps stays null, and the
					// config-file path below is taken instead.
					try {
						reps = stub.getReplDestinationInfoList(root_domain, true)
								.getReplDestinationInfo();

					} catch (Exception e) {
						System.out.println("Error : " +e.getMessage());
						if (debug)
							e.printStackTrace();
					}
					if (reps != null) {
						for (ReplDestinationInfo replDestinationInfo : reps) {
							System.out.println("Host : "
									+ replDestinationInfo
											.getHost());
							System.out.println("Username : "
									+ replDestinationInfo
											.getUsername());
							
							// Each plugin destination becomes a Grid scanned as "replication",
							// using the credentials stored on the destination.
							Grid newgrid = new Grid();
							newgrid.setName(replDestinationInfo.getHost());
							newgrid.setUsername(replDestinationInfo.getUsername());
							newgrid.setPassword(replDestinationInfo.getPassword());
							newgrid.setScanobject("replication");
							// The Grid is queued even when its name is already in the grids table;
							// only the two inserts below depend on the lookup.
							grids.add(newgrid);

							// record the destination grid and its
							// replication link if not yet known
							if (getFromDB(
									"select id from grids where name='"
											+ replDestinationInfo
													.getHost() + "'").size() == 0) {
								// The source id subquery picks the grids row marked thisgrid TRUE
								// inserted earlier in this run. updated_time is the current time
								// in sdate's yyyy-MM-dd HH:mm:ss form.
								insertintoDB("insert into grids (name,thisgrid) values ('"
										+ replDestinationInfo
												.getHost() + "','FALSE')");
								insertintoDB("insert into repl (srcid,dstid,updated_time) values "
										+ "((select id from grids where thisgrid='TRUE'),"
										+ "(select id from grids where name='"
										+ replDestinationInfo
												.getHost()
										+ "'),'"
										+ sdate.format(new Date())
										+ "')");

							}
						}
					} else {
						System.out
								.println("No plugin based replication found, Reverting to Legacy...");
						System.out.println("Scanning for Config Files...");
						if (!processReplConfigFile()) {
							System.out
									.println("No repl_cron files found...Terminating......");
							conn.disconnect();
							System.exit(0);
						}
					}
				}

			}
			else
			{
				System.out.println("Connection object is null");
			}

		} catch (Exception e) {
			// Errors anywhere in discovery are printed, and the run still goes on to scan whatever
			// grids were collected so far.
			System.out.println("Error" + e.getMessage());
			if (debug)
				e.printStackTrace();
		}
		
		conn.disconnect();
		
		// Pool size scales with the machine; the completion service wraps it, but results are read
		// back through the futures list rather than in completion order.
		ExecutorService executor = Executors
				.newFixedThreadPool(Runtime.getRuntime()
						.availableProcessors()
						* MAX_PARALLEL_PER_PROCESSOR);
		CompletionService<Boolean> pool = new ExecutorCompletionService<Boolean>(
				executor);
		List<Future<Boolean>> processing = new ArrayList<Future<Boolean>>();
		// Each task gets the shared con and stmt plus the grid's own name, credentials and scan
		// object.
		if (grids != null) {
			for (Grid grid : grids) {
				System.out.println("Processing Grid : " + grid.getName());
				Future<Boolean> newgrid = pool.submit(new DomainStructure(grid.getScanobject(),con,stmt,debug,grid.getName(),grid.getUsername(),grid.getPassword()));
				processing.add(newgrid);
			}
		}
		// get blocks on each future in submission order, so this loop ends only after every task
		// has finished or failed. A task's exception surfaces here and is printed without stopping
		// the loop.
		for (Future<Boolean> processed : processing) {
			try {
				System.out.println("Completed : " + processed.get());
			} catch (Exception ex) {
				System.out.println("Error : " +ex.getMessage());
				if (debug)
					ex.printStackTrace();
			}
		}
		System.out.println("Operation Completed...");

		try {
			// shutdown only stops the pool from taking new work; every task has already completed
			// by this point.
			executor.shutdown();
		} catch (Exception e) {
			System.out.println("Error : " +e.getMessage());
			if (debug)
				e.printStackTrace();

		}
		
		// Generate + Email Report
		insertintoDB("drop table todays_report");
		// todays_report is rebuilt as a snapshot of v_client_replica_summay, so its columns become
		// the view's rather than those of the table setUpDatabase creates. A failed drop is only
		// printed.
		insertintoDB("create table todays_report as select * from v_client_replica_summay");
		
		System.out.println("Sleeping for 15 sec before generating the report..." ); 

		try {
			Thread.sleep(15000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("Generating Report....");
		
		List<Map<String,Object>> arr = new ArrayList<Map<String,Object>>(); 
		try
		{
			// The column order in this select fixes the getX indexes used below.
			ResultSet rs = stmt.executeQuery("select client,domain,src,dst,backups,replicas,daysbehind,gbsbehind"
					+ " from todays_report");
			while (rs.next())
			{
				Map<String,Object>row = new HashMap<String,Object>();
				row.put("client", rs.getString(1));
				row.put("domain",rs.getString(2));
				row.put("src", rs.getString(3));
				row.put("dst", rs.getString(4));
				row.put("backup", rs.getLong(5));
				row.put("replicas", rs.getLong(6));
				row.put("daysbehind", rs.getLong(7));
				// gbsbehind is read as text and parsed. A null in that column makes Double.valueOf
				// throw, which skips the rest of report generation and lands in the catch at the
				// end.
				row.put("gbsbehind", Double.valueOf(rs.getString(8)));
				arr.add(row);
			}
			// Jackson writes the list of maps as a pretty-printed JSON array of objects keyed by
			// the names above.
			String json = new ObjectMapper().defaultPrettyPrintingWriter().writeValueAsString(arr);
			if (debug)
				System.out.println("Replicated JSON : "+ json);
			
			List<Map<String,Object>> arrnonrepl = new ArrayList<Map<String,Object>>(); 
			String jsonnonrepl="";
			rs.close();
			rs = stmt.executeQuery("select client,domain,backups,latest,gbs from v_clients_without_replicas");
			while (rs.next())
			{
				Map<String,Object>row = new HashMap<String,Object>();
				row.put("client", rs.getString(1));
				row.put("domain",rs.getString(2));
				row.put("backup", rs.getLong(3));
				// latest is a java.sql.Date, which Jackson's default settings write as a numeric
				// timestamp.
				row.put("latest", rs.getDate(4));
				row.put("total", Double.valueOf(rs.getString(5)));
				arrnonrepl.add(row);
			}
			jsonnonrepl = new ObjectMapper().defaultPrettyPrintingWriter().writeValueAsString(arrnonrepl);
			if (debug)
				System.out.println("Non Replication JSON : "+ jsonnonrepl);

			// The elapsed time covers setup, scanning and the 15-second pause.
			String timetaken = elapsedTime(starttime,System.currentTimeMillis());
			System.out.println("Total Time Taken : " + timetaken);
			Date d = new Date();
			StringBuffer report = getTemplate(json, jsonnonrepl,timetaken,d.toString());
			// On Windows, a fixed local test path replaces this one.
			String filepath = "/usr/local/avamar/var/replication_report.html";
			
			rs.close();
			
			if (isWindows())
				 filepath = "c:\\test\\replication_report.html";
			
			System.out.println("Writing Report : "+filepath); 
			// A write failure throws into the catch below, so no mail is sent.
			writeToFile(filepath,report);
			if (sendemail)
			{
				List<String>attachments = new ArrayList<String>();
				attachments.add(filepath);
				// The parameter order is to, from, host, body, subject, so the system-id text
				// becomes the body and "Replication Report" the subject, to which emailFiles
				// appends the send time.
				emailFiles(attachments,"reports@reports.example",emailsender,smtphost,"Replication Report : SystemID : "+sysid,"Replication Report");

			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Closes the database and every pooled web service connection before forcing the exit.
		closeDatabase();
		closeConnections();		
		
		System.exit(0);

	}
	
	/**
	 * Asks the backend storage service for the single dynamic property dpnStorage. The cast runs
	 * only when exactly one value comes back for the one property requested. Otherwise, or on any
	 * exception, null is returned, and the constructor passes that result straight to
	 * getAllAxionSystems.
	 */
	public DpnStorageMoref getDpnStorage(McServiceStub stub,
			ServiceContent serviceContent) {
		DpnStorageMoref dpnStorage = null;

		try {
			// look up the dpnStorage property of the backend storage service
			ArrayOfDynamicProperties rpcArrayOfProperties = new ArrayOfDynamicProperties();
			rpcArrayOfProperties.addDynamicProperty("dpnStorage");
			BackendStorageServiceMoref backendStorage = serviceContent
					.getBackendStorageService();
			// The message is informational only; a null backend is still passed to
			// getDynamicProperty below.
			if (backendStorage == null) {
				System.out.println("Error : Backend is Null");
			}

			ArrayOfDynamicValues rpcArrayOfValues = stub.getDynamicProperty(
					backendStorage, rpcArrayOfProperties);
			if (rpcArrayOfValues != null
					&& rpcArrayOfValues.getDynamicValue().length == rpcArrayOfProperties
							.getDynamicProperty().length)
				dpnStorage = (DpnStorageMoref) (rpcArrayOfValues
						.getDynamicValue()[0].getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dpnStorage;
	}
	
	/**
	 * Sends one message to the single recipient to, from from, through the SMTP relay host. The
	 * message has a text part for body and one part per file in attatchpath. Failures are printed,
	 * never thrown, so callers cannot tell whether the mail went out.
	 */
	public void emailFiles(List<String>attatchpath,String to,String from,String host,String body,String subject) {
		String dtfmt = "MM-dd-yyyy HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dtfmt);
		
		Date date = new Date();

		String successSubject = null;
	    String emailBody = null;
	    
			// The subject gets the send time appended in MM-dd-yyyy HH:mm:ss form after a colon
			// and a space.
			successSubject = subject+": "+ sdf.format(date);
			emailBody = body;
			// Get system properties
			Properties props = System.getProperties();

			// Setup mail server
			props.put("mail.smtp.host", host);

			// Get session
			Session session = Session.getInstance(props, null);
			// The relay host is written into the JVM-wide system properties, so mail.smtp.host
			// stays set for the rest of the process. Session debug output follows this object's
			// debug flag.
			session.setDebug(debug);
			try {
			// Define message
			MimeMessage message = new MimeMessage(session);
			// Set the from address
			message.setFrom(new InternetAddress(from));

			// Parse the "to" parameter into a valid address
			InternetAddress[] toAddress = { new InternetAddress(to) };
			// The InternetAddress constructors parse strictly; a malformed to or from address
			// throws a MessagingException handled below.
			message.setRecipients(Message.RecipientType.TO, toAddress);

			
			message.setSubject(successSubject);

	           // The first part carries the body text; each file then follows as its own part.
	           MimeBodyPart messageBodyPart = new MimeBodyPart();
			    messageBodyPart.setText(emailBody);
			     Multipart multipart = new MimeMultipart();
		         multipart.addBodyPart(messageBodyPart);

			   for (String filepath:attatchpath)
			   {
			    messageBodyPart = new MimeBodyPart();
			    // Every attachment is declared as application/octet-stream regardless of its
			    // extension. setFileName uses only the last path component.
			    FileDataSource source = new FileDataSource(filepath) {
			    	  public String getContentType() {
			    	    return "application/octet-stream";
			    	  }
			    	};
			    messageBodyPart.setDataHandler(new DataHandler(source));
			    messageBodyPart.setFileName(source.getName());
			    multipart.addBodyPart(messageBodyPart);

			   }
		     message.setContent(multipart);
			
			message.setSentDate(new Date());
			// Send the message
			Transport.send(message);
			System.out.println("Email sent Successfully !!!");
			} 
			catch (MessagingException e) {
			e.printStackTrace();
			Exception ex = null;
			// A chained exception, such as the underlying cause of a send failure, is printed as
			// well.
			if ((ex = e.getNextException()) != null) {
			ex.printStackTrace();
			}
			}
			catch (Exception e)
			{

			e.printStackTrace();
			}
	
	}

	
	/**
	 * Process the replication config files.
	 * 
	 * @return true if any replication config file was found
	 */
	public boolean processReplConfigFile() {
		boolean ret = false;
		// Reads user dpn's crontab through sudo. Each name captured after mcs_ssh_add is opened as
		// that name plus .cfg in the fixed etc directory. The method returns true whenever at
		// least one name was found, even if parsing fails, because parseReplFiles always returns
		// true.
		List<String> files = getReplConfigFile(executeExternalCMD("sudo crontab -u dpn -l"));
		if (files != null && files.size() > 0) {
			ret = true;
			for (String filename : files) {
				parseReplFiles("/usr/local/avamar/etc/" + filename + ".cfg");
				System.out
						.println("---------------------------------------------------------------------");
			}
		} else {
			System.out.println("No Replication Configuration Found !!!");
		}
		return ret;
	}

	/**
	 * Parse the replication files.
	 * 
	 * @param fileName
	 * @return always true
	 */

	private boolean parseReplFiles(String fileName) {
		// Any failure in this block, including a missing or unreadable file, is printed by the
		// catch below, and the method still returns true.
		try {
			String dtfmt = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(dtfmt);
			System.out.format("%-20s%-35s\n", "Processing File",
					": " + fileName);

			Properties prop = new Properties();
			// try-with-resources closes the stream even when load throws.
			try (FileInputStream in = new FileInputStream(fileName)) {
				prop.load(in);
			}

			// Keys keep their leading dashes because Properties splits each line at '=', ':' or
			// whitespace, so a line --dstaddr=host yields the key "--dstaddr".
			String dstaddr = prop.getProperty("--dstaddr");

			// A destination already in grids is skipped entirely: no repl row is added and no Grid
			// is queued.
			if (dstaddr != null) {
				if (getFromDB(
						"select id from grids where name='" + dstaddr + "'")
						.size() == 0) {
					insertintoDB("insert into grids (name,thisgrid) values ('"
							+ dstaddr + "','FALSE')");
					insertintoDB("insert into repl (srcid,dstid,updated_time) values "
							+ "((select id from grids where thisgrid='TRUE'),"
							+ "(select id from grids where name='"
							+ dstaddr
							+ "'),'"
							+ sdf.format(new Date())
							+ "')");

					// If --dstid or --dstpassword is missing, trim throws. The catch prints the
					// error and no Grid is queued, though the grids and repl rows above are
					// already written.
					String username = prop.getProperty("--dstid").trim();
					String password = prop.getProperty("--dstpassword").trim();
					Grid dstgrid = new Grid();
					dstgrid.setName(dstaddr);
					dstgrid.setUsername(username);
					dstgrid.setPassword(password);
					dstgrid.setScanobject("replication");
					grids.add(dstgrid);
				}
			} else {
				System.out.println("No DST Address specified ...Terminating");
			}
		} catch (Exception e) {
			System.out.println("Error : " +e.getMessage());
			if (debug)
				e.printStackTrace();
		}

		return true;
	}

	/**
	 * Get the replication files from crontab -l of dpn
	 * 
	 * @param results
	 * @return names of the replication config files
	 */
	private List<String> getReplConfigFile(String results) {
		List<String> replfiles = new ArrayList<String>();
		// Captures the word after mcs_ssh_add and one whitespace character; a crontab line
		// containing "mcs_ssh_add repl1 ..." yields repl1. Every match in the whole text counts,
		// so a name listed twice is returned twice.
		Pattern p = Pattern.compile("mcs_ssh_add\\s(\\w+)");
		System.out
				.println("-----------------------  Replication Config Files -----------------------------");
		Matcher m = p.matcher(results);

		while (m.find()) {
			System.out.println("Replication Config File : " + m.group(1));
			replfiles.add(m.group(1));
		}
		return replfiles;
	}

	/**
	 * Runs the command through Runtime.exec, which splits the string on whitespace and uses no
	 * shell. Standard output is read to its end first, then standard error, each line appended
	 * with a newline. On any exception, the text gathered so far is returned, which is empty if
	 * the process never started.
	 */
	private String executeExternalCMD(String command) {
		String finalresult = "";
		String result = "";

		if (debug)
			System.out.println("Running Command : " + command);

		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			BufferedReader ein = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));

			while ((result = in.readLine()) != null) {
				finalresult += result + "\n";
			}
			in.close();

			while ((result = ein.readLine()) != null) {
				finalresult += result + "\n";
			}

			if (debug)
				System.out.println(finalresult);

			ein.close();
			process.waitFor();

		} catch (Exception e) {
			System.err.println("Error Executing command : " + e.getMessage());
			if (debug)
				e.printStackTrace();
		}

		return finalresult;
	}
	
	/**
	 * Splits the span into days, hours, minutes, seconds and milliseconds. Leading zero units are
	 * left out, but once a larger unit is non-zero every smaller one is printed. For example,
	 * 3,723,456 ms gives 1 hour, remainder 123,456, then 2 minutes, remainder 3,456, then 3
	 * seconds and 456 ms, returned as "1 Hrs 2 Min 3 Sec 456 ms ". Exactly 3,600,000 ms gives "1
	 * Hrs 0 Min 0 Sec 0 ms ".
	 */
	public static String elapsedTime(long startTime, long endTime) {
		long days = 0, hr = 0, min = 0, sec = 0, ms = 0;
		String ret = "";

		long total = endTime - startTime;

		if (total >= 86400000) {
			days = total / 86400000;
		}
		long dayRemainder = total % 86400000;

		if (dayRemainder >= 3600000) {
			hr = dayRemainder / 3600000;
		}
		long hourRemainder = dayRemainder % 3600000;

		if (hourRemainder >= 60000) {
			min = (hourRemainder / 60000);
		}

		long minuteRemainder = hourRemainder % 60000;

		if (minuteRemainder >= 1000) {
			sec = minuteRemainder / 1000;
		}

		ms = total % 1000;

		if (days > 0)
			ret += days + " Days ";
		if (days != 0 || hr > 0)
			ret += hr + " Hrs ";
		if (days != 0 || hr != 0 || min > 0)
			ret += min + " Min ";
		if (days != 0 || hr != 0 || min != 0 || sec > 0)
			ret += sec + " Sec ";
		ret += ms + " ms ";

		return ret;
	}
	
	/**
	 * Replaces any existing file with the report text in the platform default encoding; IO errors
	 * propagate to the caller.
	 */
	public static void writeToFile(String filepath, StringBuffer report) throws IOException
	{
		BufferedWriter out = new BufferedWriter(new FileWriter(filepath));
		out.write(report.toString());
		out.flush();
		out.close();
	}
	
	/**
	 * Runs any update or DDL statement on the shared stmt. Failures are printed, never thrown, so
	 * callers cannot tell whether the statement took effect.
	 */
	private void insertintoDB(String query) {
		int result = 0;
		try {
			if (debug)
				System.out.println("Query : " + query);
			
			result = stmt.executeUpdate(query);
			if (debug)
				System.out.println("Result : " + result);
		} catch (Exception ex) {
			System.err.println("Error : " + ex.getMessage());
			if (debug)
				ex.printStackTrace();
		}
	}
	
	/**
	 * Opens the H2 database file, on Windows at a test path, and recreates the whole schema, so
	 * every run starts with empty tables. If the driver or connection fails, con and stmt stay
	 * null, and the schema block below fails on its first call. All statements share one try, so
	 * the first failing statement stops the rest, and the error is only printed.
	 */
	private void setUpDatabase()
	{
		try{
			String file = "/usr/local/avamar/var/AvCloudH2"; 
			if (isWindows())
			 file = "c:\\test\\AvCloudH2"; 
			Class.forName("org.h2.Driver");
			con = DriverManager.getConnection("jdbc:h2:"+file);
			stmt = con.createStatement();
		}catch(Exception ex)
		{
			System.out.println("Error :"+ex.getMessage());
		}
		
		try
		{
		
			 // thisgrid marks the grid this program runs on; it is inserted as TRUE once per run,
			 // and every view uses it to tell the local grid from its destinations.
			 String creategrids = "CREATE TABLE grids ( \r\n    id       BIGINT NOT NULL\r\n"+
			 "                     PRIMARY KEY AUTO_INCREMENT,\r\n    name     varchar    NULL,\r\n    systemid varchar    NULL,\r\n"+
			    "    thisgrid boolean Default False,\r\n    comment  varchar    NULL \r\n);\r\n";
	  
			    String createdomains = "CREATE TABLE domains ( \r\n    id       BIGINT PRIMARY KEY AUTO_INCREMENT\r\n"+ 
"                     NOT NULL,\r\n    name     varchar,\r\n    cid      varchar NOT NULL,\r\n    descr    varchar,\r\n    gridid   INTEGER REFERENCES grids ( id ) ON DELETE CASCADE,\r\n"+ 
"    CONSTRAINT unique_cid_gridid UNIQUE ( cid, gridid ) \r\n);";
			    
			    // A cid is unique only within its domain; the views match a client across grids by
			    // cid alone.
			    String createclients = "CREATE TABLE clients ( \r\n    id       BIGINT                   PRIMARY KEY AUTO_INCREMENT\r\n"+ 
 "                                       NOT NULL,\r\n    name     varchar,\r\n    domainid INTEGER                   REFERENCES domains ( id ) ON DELETE CASCADE,\r\n"+ 
    "    cid      varchar,\r\n    descr    varchar,\r\n    version  varchar,\r\n"+
    "    CONSTRAINT unique_cid_domainid UNIQUE ( domainid, cid )  \r\n);";
			    
			    // backvalue, unique per client, is the key the views use to pair a local backup
			    // with its copy on a destination grid.
			    String createbackups = "CREATE TABLE backups ( \r\n    id        BIGINT                     PRIMARY KEY AUTO_INCREMENT\r\n"+ 
"                                          NOT NULL,\r\n    label     INTEGER,\r\n    bytes     DOUBLE PRECISION,\r\n"+ 
 "    type      varchar,\r\n    created   TIMESTAMP ,\r\n    expiry    TIMESTAMP ,\r\n"+
 "    plugin    varchar,\r\n    clientid  INTEGER,\r\n    backname  varchar,\r\n"+ 
    "    backvalue varchar,\r\n    backdescr varchar,\r\n    retention varchar,\r\n"+ 
    "    server    varchar                        NOT NULL\r\n                                          DEFAULT '''Avamar''',\r\n"+ 
"    CONSTRAINT UniquePrecTimeClientID UNIQUE ( clientid, backvalue )  \r\n);";
			    
			    String createrepl = "CREATE TABLE repl ( \r\n    id             BIGINT  PRIMARY KEY AUTO_INCREMENT,\r\n"+ 
    "    srcid          INTEGER  NOT NULL\r\n                            REFERENCES grids ( id ) ON DELETE CASCADE,\r\n"+ 
"    dstid          INTEGER  NOT NULL\r\n                            REFERENCES grids ( id ) ON DELETE CASCADE,\r\n"+ 
"    updated_time   TIMESTAMP NOT NULL,\r\n    comment        varchar,\r\n"+ 
"    CONSTRAINT unique_scr_dst UNIQUE ( srcid, dstid)  \r\n);\r\n";
			    
			    // Placeholder columns only; the constructor replaces this table with a snapshot of
			    // v_client_replica_summay before reading it.
			    String createtodaysview  = "CREATE TABLE if not exists todays_report ( \r\n    id         BIGINT,\r\n    name       varchar,\r\n    descr      varchar,\r\n    srcgrid    varchar,\r\n"+ 
"    backups BIGINT,\r\n    replicas BIGINT,\r\n    daysbehind BIGINT,\r\n    gbsbehind BIGINT \r\n) ;\r\n";
			    
			    // For each backup, counts backups with the same backvalue under a different
			    // clientid and takes the newest created time among them.
			    String createbkpreplicadetail = "create view v_backupreplicadetail as SELECT b1.id,\r\n"+ 
"              b1.label,\r\n              b1.bytes,\r\n              b1.type,\r\n              b1.created,\r\n"+
 "              b1.expiry,\r\n              b1.plugin,\r\n              b1.clientid,\r\n              b1.backname,\r\n"+
    "              b1.backvalue,\r\n              b1.backdescr,\r\n              b1.retention,\r\n"+ 
 "              b1.server,\r\n              ( \r\n                  SELECT count( * ) AS replicacount\r\n"+ 
 "                    FROM backups b2\r\n                   WHERE b2.clientid <> b1.clientid \r\n"+ 
 "                         AND\r\n                         b2.backvalue = b1.backvalue \r\n"+ 
"              ) \r\n              AS replicacount,\r\n              ( \r\n                  SELECT max( b2.created ) AS newestreplica\r\n"+
    "                    FROM backups b2\r\n                   WHERE b2.clientid <> b1.clientid \r\n"+
 "                         AND\r\n                         b2.backvalue = b1.backvalue \r\n"+ 
  "              ) \r\n              AS newestreplica\r\n         FROM backups b1";
			    
			    // Lists one row per local client and destination grid that holds replicas of it.
			    // daysbehind is the latest local backup time minus the newest replica time, cast
			    // to an integer. GBsbehind is the local byte total minus the replica byte total,
			    // divided by 1024 three times, so 5 GiB local against 3 GiB replicated gives 2.0.
			    // Both fall back to 0 when replicas is 0.
			    String createclientreplicasummaryview = "CREATE VIEW v_client_replica_summay as select   \r\n clients.name as client,\r\n"+ 
"  domains.descr as domain, grids.name as src,v_replica_summary.grid as dst,\r\n  (select count(*) from backups where backups.clientid=clients.id) as backups,\r\n  v_replica_summary.replicas,\r\n"+
  "  COALESCE( CASE WHEN  v_replica_summary.replicas  = 0 THEN NULL \r\n"+
  "                 ELSE (  CAST( (SELECT max(created) from backups where backups.clientid=clients.id)   -  v_replica_summary.newestreplica AS INTEGER )  )\r\n"+ 
"            END \r\n            , 0 ) AS daysbehind,\r\n"+
  "  COALESCE( CASE WHEN  v_replica_summary.replicas  = 0 THEN NULL \r\n"+
 "                 ELSE ( ((SELECT sum(bytes) from backups where backups.clientid=clients.id) - v_replica_summary.replicabytes )/1024/1024/1024 )\r\n"+  
  "            END \r\n            , 0 ) AS GBsbehind\r\n\r\nFROM grids\r\n"+
   "     inner join domains on domains.gridid=grids.id\r\n"+
    "     inner join clients on domains.id=clients.domainid\r\n\t   inner join v_replica_summary  on clients.cid=v_replica_summary.cid\r\n"+
    "WHERE grids.thisgrid='TRUE'";
			    
			    // Attaches each backup to its client's cid and to the ids of its domain and grid,
			    // so the later views can compare grids without repeating the joins.
			    String createbackupbaseview = "CREATE OR REPLACE view v_backupbase as \r\n"+
"SELECT backups.id,\r\n"+
  "  label,\r\n"+
  "  bytes,\r\n"+
  "  type,\r\n"+
  "  created,\r\n"+
 "  expiry,\r\n"+
  "  plugin,\r\n"+
 "  clientid,\r\n"+
    "  backname,\r\n"+
  "  backvalue,\r\n"+
  "  backdescr,\r\n"+
  "  retention,\r\n"+
  "  server,\r\n"+
  "  clients.cid,\r\n"+
  "  domains.id as domainid,\r\n"+
  "  grids.id as gridid\r\n"+
"FROM grids\r\n"+
    "     inner join domains on domains.gridid=grids.id\r\n"+
  "     inner join clients on domains.id=clients.domainid\r\n"+
  "     inner join  backups on backups.clientid=clients.id";
			    
			   
			    // Keeps destination-grid backups whose cid has at least one local backup with a
			    // description not starting with /REPLICATE, and whose backvalue also exists on the
			    // local grid.
			    String createreplicasview = "create or replace view v_replicas as\r\n"+ 
"Select * from v_backupbase \r\nwhere cid in (select cid               from v_backupbase\r\n"+ 
"                    where gridid in  (select id from grids where thisgrid='TRUE' )\r\n"+ 
"                       AND BACKDESCR NOT LIKE '/REPLICATE%')\r\n"+ 
"       AND gridid in  (select id from grids where thisgrid='FALSE')\r\n"+ 
"       AND backvalue in (select backvalue from v_backupbase\r\n"+ 
"                    where gridid in  (select id from grids where thisgrid='TRUE'))\r\n                      ";
			    
			    // Groups v_replicas per destination grid and cid into a replica count, the newest
			    // replica time and the total replica bytes.
			    String createsummaryview = "create view v_replica_summary as \r\n"+ 
"select gridid, cid, \r\n  count(*) as replicas,\r\n  grids.name as grid,\r\n  max(created) as newestreplica,"+
"\r\n  sum(bytes) as replicabytes\r\n"+
"from v_replicas,grids \r\n"+ 
"where grids.id=gridid \r\n"+ 
"group by gridid, cid\r\n\r\n";
			    
			    // Lists local clients whose cid never appears in v_replicas, skipping domains
			    // whose name matches the LIKE pattern MC_%. Gbs is the largest single backup in
			    // GiB, not a sum.
			    String createclientswithoutreplicas = "create view v_clients_without_replicas as\t"+
"Select domains.descr as domain,clients.name as client,count(*) as backups,max(created) as latest, max(bytes)/1024/1024/1024 as Gbs \r\n"+ 
"\t\t\t\t\tfrom clients,domains,grids,backups \r\n"+ 
"\t\t\t\t\twhere thisgrid='TRUE' and clients.domainid=domains.id and domains.gridid=grids.id and backups.clientid=clients.id\r\n"+ 
"\t\t\t\t\tand domains.name not like 'MC_%'\r\n"+ 
"\t\t\t\t\tand clients.cid not in (select cid from v_replicas) \r\n"+ 
"\t\t\t\t\tgroup by domains.descr,clients.name";		    
		
			 // Views go first, then tables, with dependents before the tables their foreign keys
			 // reference; "if exists" lets the first run proceed on an empty database.
			 stmt.executeUpdate("drop view v_client_replica_summay if exists");
			 stmt.executeUpdate("drop view v_replica_summary if exists");
			 stmt.executeUpdate("drop view v_backupreplicadetail if exists");
			 stmt.executeUpdate("drop view v_replicas if exists");
			 stmt.executeUpdate("drop view v_backupbase if exists");
			 stmt.executeUpdate("drop view v_clients_without_replicas if exists");
			
			 stmt.executeUpdate("drop table repl if exists");
			 stmt.executeUpdate("drop table backups if exists");
			 stmt.executeUpdate("drop table clients if exists");
			 stmt.executeUpdate("drop table domains if exists");
			 stmt.executeUpdate("drop table grids if exists");
			
			 // Creation runs in the reverse order. Each view is created after every view it
			 // selects from: v_backupbase, then v_replicas, v_replica_summary, and finally the two
			 // report views.
			 stmt.executeUpdate(creategrids);
			 stmt.executeUpdate(createdomains);
			 stmt.executeUpdate(createclients);
			 stmt.executeUpdate(createbackups);
			 stmt.executeUpdate(createrepl);
			 stmt.executeUpdate(createtodaysview);
			 stmt.executeUpdate(createbackupbaseview);
			 stmt.executeUpdate(createbkpreplicadetail);
			 stmt.executeUpdate(createreplicasview);
			 stmt.executeUpdate(createsummaryview);
			 stmt.executeUpdate(createclientreplicasummaryview);
			 stmt.executeUpdate(createclientswithoutreplicas);

		}catch(Exception ex)
			{
				System.out.println("Error :"+ex.getMessage());
			}
		}
	
	/**
	 * Flattens every column of every row into one vector in row order, so 2 rows of 2 columns give
	 * 4 entries. A separate Statement leaves the shared stmt's open result untouched. On error,
	 * the entries gathered so far are returned, usually none, so callers checking size() == 0
	 * treat a failed query as "not found".
	 */
	public Vector<String> getFromDB(String query) {
		Vector<String> vect = new Vector<String>();
		try {
			Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = st.executeQuery(query);
			int colcount = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= colcount; i++) {
					vect.add(rs.getString(i));
				}
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			System.out.println("GetFromDB " + e.getMessage());
			if (debug)
				e.printStackTrace();
		}
		return vect;
	}
	
	/**
	 * stmt is closed before its connection.
	 */
	public void closeDatabase()
	{
		try{
			stmt.close();
			con.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A disconnect that fails is printed, and the loop moves on to the next entry.
	 */
	private void closeConnections()
	{

		for (String server:localpool.keySet())
		{
			try{
				ConnectionManager val = localpool.get(server);
				System.out.println("Closing Connection : "+val.getGridName());
				val.disconnect();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * When the local host name contains a fixed marker, hostname is replaced by a fixed grid name;
	 * a failed host lookup is ignored and keeps the default. The local credentials are then used
	 * to pool a connection under that name.
	 */
	private void initialize()
	{
		try{
			String localname = InetAddress.getLocalHost().getHostName().toLowerCase();
			
			if (localname.contains("devhost"))
				hostname = "grid1.example";
		}catch(Exception e)
		{
			
		}
		String[] userpass = getLocalUsernamePassword() ;
		addConnection(userpass[0], userpass[1],hostname);
	}
	
	/**
	 * Add a new connection to the pool
	 * 
	 * @param username
	 * @param password
	 * @param grid
	 */
	public void addConnection(String username, String password, String grid) {
		// connect runs while the log line is built, and the manager is pooled whether or not it
		// succeeded. The map key is grid as given, while the connection uses the trimmed name.
		ConnectionManager c = new ConnectionManager(username, password,
				grid.trim());
		c.setDaemon(true);
		c.start();
		System.out.println("Connection Added " + grid + " : " + c.connect());
		localpool.put(grid, c);
		System.out.println("WebService PoolSize " + localpool.size());
	}

	/**
	 * Remove the connection from the pool
	 * 
	 * @param grid
	 */
	public void removeconnection(String grid) {
		// Expects grid to be pooled; getConnection returns null otherwise, and the disconnect call
		// then throws.
		ConnectionManager c = getConnection(grid);
		localpool.remove(grid);
		c.disconnect();
	}

	/**
	 * Get a connection manger object from the pool
	 * 
	 * @param grid
	 * @return the pooled connection manager, or null if none
	 */
	public ConnectionManager getConnection(String grid) {
		// Returns null when no manager was pooled under exactly this key.
		System.out.println(localpool.size() + " Requesting connection for "
				+ grid);
		return localpool.get(grid);
	}
	
	public static boolean isWindows()
	{

		// Any os.name containing "win", in any case, counts as Windows.
		String os = System.getProperty("os.name").toLowerCase();
		// windows
		return (os.indexOf("win") >= 0); 

	}
	
	/**
	 * Reads the user settings file into one string with line breaks removed and applies the
	 * pattern to it. The password must come before the id, and the greedy .* makes the id the last
	 * --id after that password. Quotes are stripped, and the last match wins. For example,
	 * --password="pw" ... --id=user1 gives {"user1", "pw"}. Both entries stay null if the file is
	 * missing or nothing matches.
	 */
	private String[] getLocalUsernamePassword()
	{
		 String userpass[] = new String[2];
		try
		{
			String str = null;
			String filename = "/usr/local/avamar/etc/usersettings.cfg";
			
			if (isWindows())
				 filename = "c:\\test\\usersettings.cfg"; 
			
			String rescred = "--password=([\\w\"]+).*--id=([\\w\"]+)";
			 BufferedReader reader = new BufferedReader(new FileReader(filename));
			 String line = null;
			 
			 while( (line = reader.readLine()) != null ) {
				 str+=line;
			    	
			 }
		         reader.close();
		         Pattern p = Pattern.compile(rescred, Pattern.MULTILINE);
		         Matcher m = p.matcher(str);
		         
		         while ( m.find() ) {
		  
		         	userpass[1] =  m.group(1).replaceAll("\"","");
		         	userpass[0] =  m.group(2).replaceAll("\"","");
		               
		            }
		}catch(Exception e)
		{
			System.out.println("Error" + e.getMessage());
			if (debug)
				e.printStackTrace();
		}
		
		
		return userpass;
	}
	/**
	 * Wraps one grid's login credentials and its current ServiceConnector and stub. conn is set
	 * only by connect, so disconnect, isConnected and getServiceConnection need connect to have
	 * run first.
	 */
	class ConnectionManager extends Thread {

		String username, password, grid;
		public McServiceStub service;
		public ServiceConnector conn;
		public boolean connected = false;

		public ConnectionManager(String username, String password, String grid) {
			this.username = username;
			this.password = password;
			this.grid = grid;
		}

		public String getGridName() {
			return grid;
		}

		public void updatePassword(String pass) {
			password = pass;
		}

		public void disconnect() {
			conn.disconnect();
		}
		
	    /**
	     * Calls currentTime on the service from a single-thread executor and waits at most 3
	     * seconds. A timeout, a null service or any other exception counts as disconnected.
	     * shutdownNow then interrupts a call that is still waiting.
	     */
	    public boolean isConnected() {
	    	connected = false;
	   		 ExecutorService executor=Executors.newSingleThreadExecutor();
	   		 
	   		Callable<Boolean> boolcall =new Callable<Boolean>()
	    	{
	   			 public Boolean call() throws Exception{
	   				 boolean inner = false;
	   				 Calendar cal = service.currentTime(conn.service_client.getServiceInstanceMoref());
	   				 System.out.println("Time on "+grid +" : "+cal.getTime());
	   				 if (cal != null)
	   					 inner = true;
	   				 return inner;
	   			 }
	   		 };
	   		
	   		 Future<Boolean> future=executor.submit(boolcall);
	   		 try {
					
	   			System.out.println("Checking connection status from "+grid + " to check connection status");
				   System.out.println("Creating Thread with 3 sec timeout to check if connection is available for "+ grid);
				   connected=future.get(3,TimeUnit.SECONDS);
					
					System.out.println("Connection Status for " + grid +" :" +connected);
				} catch (Exception e1) {

					System.out.println("Dead Connection : "+grid);
					connected = false;
			        
				}
	   		 
	   		executor.shutdownNow();
	   		return connected;
	        
	    }
	    
	   
	    public McServiceStub getService() {
	    	return service;
	    	
		}

		/**
		 * Replaces conn with a fresh ServiceConnector on every call; success means a non-null stub
		 * came back. Exceptions are printed and reported as false.
		 */
		public boolean connect() {

			try {
				System.out.println("Attempting new connection : "+grid);
				conn = new ServiceConnector();
				service = conn.connect(username,password,grid);
				if (service!=null)
				{
					connected = true;
					System.out.println("Connected to : "+grid);
				}
				else
				{
					connected = false;
				}
				
			} catch (Exception e) {
				connected = false;
				System.out.println("Cannot Connect to " + grid + e.getMessage());
			}

			return connected;
		}

		public ServiceConnector getServiceConnection() {
			return conn;
		}

	}
	
	
/**
 * Holds the client and stub of one login. getServiceContent and getRootDomain need a connected
 * client, because service_client stays null after a failed connect or a disconnect.
 */
public static class ServiceConnector {
		
		McServiceClient service_client = null;
		McServiceStub service_stub = null;


		
		/**
		 * Logs in on HTTPS port 9443 of hfsaddr with the root path "/" and locale en_US. On
		 * failure, the error is printed and whatever service_stub already held is returned, which
		 * is null unless an earlier call set it.
		 */
		McServiceStub connect(String username,String password,String hfsaddr){
			XTrustProvider.install();
			// create mcs client for connection
			String url = "https://" + hfsaddr + ":9443/services/mcService"; 
			
			String root = "/";
			String locale = "en_US";
			service_client = null;
			
			try {
				service_client = new McServiceClient(url);
				// checkout stub from mcs client for rpc calls
						service_stub = service_client.connect(
								username, password, root, locale);

			} catch (Exception e) {
				
				System.out.println("Error" + e.getMessage());
			}
			return service_stub;
		}
		
		
		  /**
		   * Clears both references after a successful disconnect, so a repeated call does nothing.
		   */
		  void disconnect() {

			    if(service_client != null) {
			      	try {
								service_client.disconnect();
								service_client = null;
								service_stub = null;
			      	} catch (Exception e) {
						System.out.println("Error : " +e.getMessage());
					}

			    }

			  }
		  
		  public DomainMoref getRootDomain()
		  {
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
