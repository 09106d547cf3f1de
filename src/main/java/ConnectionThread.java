/*
 * Opens many simultaneous vSphere sessions against one server and reports how long each login took
 * and how many sessions the server lists. main starts one numbered thread per requested count.
 * Each thread logs in through ServiceInstance, reads the session list size, prints one row, sleeps
 * to keep its session open, and logs out in finally. elapsedTime turns the login's millisecond
 * span into readable text.
 */
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.Date;

class ConnectionThread extends Thread { 
    private String username; 
    private String password; 
    private String url; 
	private String vc; 
	int counter;
	int sleep;
	boolean debug;
	
	public ConnectionThread(String input_vc, String input_username, 
			String input_password, int input_counter, int input_sleep, 
			boolean input_debug, int input_port){		
		debug = input_debug;
		counter = input_counter;
		sleep = input_sleep;
		vc = input_vc;
		username = input_username;
		password = input_password;
		url = "https://" + vc + ":" + input_port + "/sdk";
	}

	/** Arguments: vc username password threads sleep(ms) port [debug] */
	public static void main(String[] args) {
		// Threads are numbered from 1 up to args[3]. Debug output is on only when a seventh
		// argument is present and parses as true.
		for (int i = 1; i <= Integer.parseInt(args[3]); i++) {
			new ConnectionThread(args[0], args[1], args[2], i, Integer.parseInt(args[4]),
					args.length > 6 && Boolean.parseBoolean(args[6]), Integer.parseInt(args[5])).start();
		}
	}

	public void run(){
		
		ServiceInstance si = null;
		
		try{
			long starttimea = System.currentTimeMillis(); 
			si = new ServiceInstance(new URL(url), 
									username,
									password,
									false);
						
			// The timing covers only the login, not the session-list query that follows.
			long starttimeb = System.currentTimeMillis();
			
	        String activesessions = "";
	        try{
	          activesessions = String.valueOf(si.getSessionManager().getSessionList().length);
	        }
	        catch(Exception e){
	          // Falling back to "NA" keeps a failed session query from aborting the thread before
	          // its row is printed.
	          activesessions = "NA";
	        }

	        System.out.format("%-35s%-32s%-20s%-20s\n",
	        				  "Thread : " + counter,
	        				  "VC: " + vc,
	        				  "Active Sessions :" + activesessions,
	      					  "Time Taken : " + elapsedTime(starttimea,starttimeb));

	        // Holding the logged-in session for sleep ms lets the threads' sessions overlap on the
	        // server.
	        Thread.sleep(sleep);
			
		} catch (Exception E) {
			System.out.format("%-35s: %-32s\n",
                  "Error",
                  E.getMessage());
			if(debug){
				E.printStackTrace();
			}
			// The finally block still runs after this return, so "Disconnecting" is printed even
			// after a failed login; si is then null and logout is skipped.
			return;

		} finally {
        	System.out.format("%-35s: %-32s\n",
                    "Disconnecting",
                    "Thread : " + counter + " - " + new Date().toString());
			//logout connections
			if (si != null) {
				si.getServerConnection().logout();
			}
		}

	}

	/**
	 * Example: 3,723,045 ms gives "1 hours 2 minutes 3 seconds 45 milliseconds " with a trailing
	 * space. Milliseconds are always appended.
	 */
	public static String elapsedTime(long startTime, long endTime)
	{
		final long dd = 24*60*60*1000; // Day
		final long hh = 60*60*1000; // hour
		final long mi = 60*1000; // minute
		final long ss = 1000;
		long difference; // milliseconds
		long day = 0, hours = 0, minutes = 0, seconds = 0,
				remainder = 0, miliseconds = 0;
		String result = "";

		difference = endTime - startTime;
		if (difference >= dd){
			day = difference / dd;
		}
		remainder = difference % dd;

		if (remainder >= hh){
			hours = remainder / hh;
		}
		remainder = remainder % hh;

		if (remainder >= mi){
			minutes = remainder / mi;
		}
		remainder = remainder % mi;

		if (remainder >= ss){
			seconds = remainder / ss;
		}
		miliseconds = remainder % ss;

		if ( day > 0){
			result = day + " days ";
		}
		// Once a larger unit is non-zero, each smaller unit is printed even when zero, e.g.
		// 3,600,500 ms gives "1 hours 0 minutes 0 seconds 500 milliseconds ".
		if ( (day != 0) || (hours > 0)){
			result = result + hours + " hours " ;
		}
		if ((day != 0) || (hours != 0) || (minutes > 0)){
			result = result + minutes + " minutes ";
		}
		if ((day != 0) || (hours != 0) || (minutes != 0) || (seconds > 0)){
			result = result + seconds + " seconds ";
		}
		result = result + miliseconds + " milliseconds ";
		return result;
	}

}
