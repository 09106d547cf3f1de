/*
 * Serves one bundled HTML page over a bare socket. The constructor copies the classpath resource
 * to a fixed file path (under C:\Temp on Windows). runServer then accepts connections on a port,
 * 8888 from main. handleRequest answers every request with a minimal HTTP/1.0 header followed by
 * that file, line by line. Connections are handled one after another on the accepting thread.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class Documentation {
	String filename="/home/admin/proxycp.html";
	ServerSocket serverSocket;

	public Documentation(){
	    String resourcePath = "data/proxycp.html";
	    // The relative path resolves against the class's package, which here is the default
	    // package, so the resource is looked up as data/proxycp.html at the classpath root.
	    BufferedInputStream in = new BufferedInputStream(getClass().getResourceAsStream(resourcePath));
	    
	    if(isWindows()){
	    	filename="c:\\Temp\\proxycp.html";
	    }
	    
	    BufferedOutputStream out = null;
	    try{
	        out = new BufferedOutputStream(new FileOutputStream(new File(filename)));
	        byte[] buffer = new byte[1024];
	        int len;
	        // The copy runs in 1 KB chunks until read returns -1 at end of stream.
	        while ((len = in.read(buffer)) != -1){
	            out.write(buffer, 0, len);
	        }
	        out.flush();
	    } catch(Exception e){
	        System.out.println("Error : " + e.getMessage());
	    }finally{
	        try {
				if (out != null) {
					out.close();
				}
	        	in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }

	}

	public static boolean isWindows() {
		// Matches any OS name containing "win" in any case, e.g. "Windows 10".
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}

	protected ServerSocket getServerSocket(int port) throws Exception {
		return new ServerSocket(port);
	}

	public void runServer(int port) throws Exception {
		serverSocket = getServerSocket(port);
		try {
			while (true) {
				// Each connection is served to completion before the next accept, so a slow client
				// delays all others.
				handleRequest(serverSocket.accept());
			}
		}catch (IOException e){
			System.out.println("Failed to start server: " + e.getMessage());
			System.exit(0);
		}
	}

	public void handleRequest(Socket socket) {
		String clientAddress = "";
		try {
			clientAddress = socket.getInetAddress().toString();
			System.out.println("Accepted connection from " + clientAddress);
			BufferedReader socketInput = new BufferedReader(
					new InputStreamReader(socket.getInputStream()));
			// Only the first request line is read and logged. Method and path are ignored, so
			// every request gets the same page.
			String clientRequest = socketInput.readLine();
			System.out
					.println("Server recieved request from client: " + clientRequest);
			PrintWriter socketOutput =
				      new PrintWriter(socket.getOutputStream(), true);
			socketOutput.println("HTTP/1.0 200"); 
			socketOutput.println("Content-type: text/html"); 
			socketOutput.println("Server-name: myserver"); 
			// The blank line ends the headers, and the page body follows.
			socketOutput.println(""); 
			// The copied file is reopened for each request, so changes to it on disk are served
			// without a restart.
			BufferedReader in = new BufferedReader(new FileReader(filename));
			String str;
			while ((str = in.readLine()) != null) {
				socketOutput.println(str);
			}
			in.close();
			socketOutput.flush();
			socketOutput.close();
			socket.close();
		} catch (IOException e) {
			System.out.println("Failed to send response to client: " + e.getMessage());
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public static void main(String[] args) {
		// The constructor writes the page file before the server starts accepting requests.
		Documentation doc = new Documentation();
		try {
			doc.runServer(8888);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
