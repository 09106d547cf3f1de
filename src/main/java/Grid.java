/**
 * One grid to scan: its address, the login to its Management Console, and what to scan on it
 * ("backups" on the local grid, "replication" on a destination).
 */
class Grid {
	
	public Grid(){
		
	}
	
	String name;
	String username;
	String password;
	String scanobject;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getScanobject() {
		return scanobject;
	}

	public void setScanobject(String scanobject) {
		this.scanobject = scanobject;
	}
	
}
