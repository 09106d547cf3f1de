/*
 * Plain mutable holder for one backup's details: client name, numeric label, storage and retention
 * text, creation date, and the SDK's BackupMoref and BackupInfo objects. Values are filled field
 * by field through setters after the empty constructor, and nothing is validated or derived, so
 * unset fields stay null, or 0 for the label.
 */
import com.avamar.mc.sdk.client.BackupInfo;
import com.avamar.mc.sdk.client.BackupMoref;

import java.util.Date;

class Backup {
	
	public Backup(){
		
	}
	
	/**
	 * Fields are package-private, so code in the same package can also read and write them without
	 * the accessors.
	 */
	String clientname;
	int label;
	String storage;
	String retention;
	Date created;
	BackupMoref backmoref;
	BackupInfo backupinfo;

	public String getClientname() {
		return clientname;
	}

	public void setClientname(String clientname) {
		this.clientname = clientname;
	}

	public int getLabel() {
		return label;
	}

	public void setLabel(int label) {
		this.label = label;
	}

	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	public String getRetention() {
		return retention;
	}

	public void setRetention(String retention) {
		this.retention = retention;
	}
	
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
	
	public BackupMoref getBackmoref() {
		return backmoref;
	}
	
	public void setBackmoref(BackupMoref backmoref) {
		this.backmoref = backmoref;
	}
	
	public BackupInfo getBackupinfo() {
		return backupinfo;
	}
	
	public void setBackupinfo(BackupInfo backupinfo) {
		this.backupinfo = backupinfo;
	}
	
}
