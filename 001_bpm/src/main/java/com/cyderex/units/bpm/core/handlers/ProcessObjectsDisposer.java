package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.units.bpm.Constants;
import com.cyderex.units.bpm.core.BPHelper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deletes processes and process instances with the objects that depend on them: those reached
 * through the cascade roles of Constants. Objects are deleted from the deepest down, so that no
 * row is deleted while another to delete still refers to it (e.g. the sequence flows before the
 * activity types they join).
 */
public class ProcessObjectsDisposer extends BPHelper {

	private final ExecutionContext executionCtx;

	protected ProcessObjectsDisposer(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	public void deleteProcessesByOids(List processOids) throws RTXException {
		for (Iterator it = processOids.iterator(); it.hasNext();) {
			Object process = getProcessByOid(it.next(), executionCtx.hbSession);
			deleteCascade("Process", process, Constants.PROCESS_CASCADE_DELETE_ROLES);
		}
	}

	public void deleteProcessInstancesByOids(List processInstanceOids) throws RTXException {
		for (Iterator it = processInstanceOids.iterator(); it.hasNext();) {
			Object processInstance = getProcessInstanceByOid(it.next(), executionCtx.hbSession);
			deleteCascade("ProcessInstance", processInstance, Constants.PROCESS_INSTANCE_CASCADE_DELETE_ROLES);
		}
	}

	public void deleteObject(String entityId, Object bean) throws RTXException {
		new PersistentEntityHelper(service).deleteObject(entityId, bean, executionCtx.hbSession, executionCtx.localCtx);
	}

	private void deleteCascade(String entityId, Object bean, Set roles) throws RTXException {
		// each object at the deepest level it is reached at, with its entity
		Map depths = new IdentityHashMap();
		Map entities = new IdentityHashMap();
		collect(entityId, bean, roles, 0, depths, entities);
		int maxDepth = 0;
		for (Iterator it = depths.values().iterator(); it.hasNext();) {
			maxDepth = Math.max(maxDepth, ((Integer) it.next()).intValue());
		}
		for (int depth = maxDepth; depth >= 0; depth--) {
			for (Iterator it = new ArrayList(depths.keySet()).iterator(); it.hasNext();) {
				Object object = it.next();
				if (((Integer) depths.get(object)).intValue() == depth) {
					if (logDebugEnabled()) {
						logDebug("Delete " + entities.get(object) + ": " + object);
					}
					deleteObject((String) entities.get(object), object);
				}
			}
		}
		executionCtx.hbSession.flush();
	}

	private void collect(String entityId, Object bean, Set roles, int depth, Map depths, Map entities) throws RTXException {
		Integer known = (Integer) depths.get(bean);
		if (known != null && known.intValue() >= depth) {
			return;
		}
		depths.put(bean, new Integer(depth));
		entities.put(bean, entityId);
		for (Iterator it = ms.getOutgoingRoleIds(entityId).iterator(); it.hasNext();) {
			String roleId = (String) it.next();
			if (roles.contains(roleId)) {
				String targetId = ms.getRoleProperty(roleId, "target");
				for (Iterator it2 = new ArrayList(getConnectedObjects(bean, roleId)).iterator(); it2.hasNext();) {
					collect(targetId, it2.next(), roles, depth + 1, depths, entities);
				}
			}
		}
	}
}
