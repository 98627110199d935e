package com.cyderex.units.bpm.metadata;

import com.cyderex.units.bpm.model.Process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The status of the metadata of each process of the model: "new" (not in the database),
 * "outdated" (another version is), "invalid" (it differs in a way that cannot be updated) or
 * "updated", with the details found.
 */
public class MetadataStatus {

	private final List lines = new ArrayList();
	private boolean updated = true;

	public void addProcessStatus(Object processOid, Process process, String status, List<MetadataDetail> details) {
		updated &= "updated".equals(status);
		StringBuffer line = new StringBuffer(String.valueOf(process)).append("[oid:").append(processOid).append("]: ")
				.append(status);
		for (Iterator it = details.iterator(); it.hasNext();) {
			line.append("\n  ").append(it.next());
		}
		lines.add(line.toString());
	}

	/** True when the metadata of every process is up to date. */
	public boolean isUpdated() {
		return updated;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (Iterator it = lines.iterator(); it.hasNext();) {
			buf.append(it.next()).append(it.hasNext() ? "\n" : "");
		}
		return buf.toString();
	}
}
