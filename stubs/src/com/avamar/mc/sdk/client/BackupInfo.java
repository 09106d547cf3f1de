// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

import java.util.List;
import java.util.Map;

/**
 * One backup of the grid model: label, id, description, bytes, type, plugin, retention tags,
 * created and expires ("yyyy-MM-dd HH:mm:ss", expires may be left out), and ddr, the Data Domain
 * that holds it (else the grid itself).
 */
public class BackupInfo {
	private final Map<String, Object> backup;
	private final Moref storage;

	BackupInfo(Map<String, Object> backup, String hfsaddr) {
		this.backup = backup;
		String ddr = (String) backup.get("ddr");
		storage = ddr == null ? Moref.of(new DpnStorageMoref(), hfsaddr, hfsaddr, null)
				: Moref.of(new DdrStorageMoref(), ddr, ddr, null);
	}

	public String getName() {
		return String.valueOf(backup.get("label"));
	}

	public String getId() {
		return (String) backup.get("id");
	}

	public String getDescription() {
		return (String) backup.get("description");
	}

	public long getSize() {
		return ((Number) backup.get("bytes")).longValue();
	}

	public String getType() {
		return (String) backup.get("type");
	}

	public long getCreationTime() {
		return McServiceStub.time((String) backup.get("created"));
	}

	/** 0 when the backup never expires */
	public long getExpirationTime() {
		return McServiceStub.time((String) backup.get("expires"));
	}

	public Moref getPlugin() {
		return Moref.of(new Moref(), null, null, (String) backup.get("plugin"));
	}

	public Moref getStorage() {
		return storage;
	}

	@SuppressWarnings("unchecked")
	public ArrayOfRetentionTag getRetentionTag() {
		List<String> tags = (List<String>) backup.get("tags");
		RetentionTag[] rts = new RetentionTag[tags.size()];
		for (int i = 0; i < rts.length; i++)
			rts[i] = new RetentionTag(tags.get(i));
		return new ArrayOfRetentionTag(rts);
	}
}
