/*
 * Base of handlers for admin API entities: each must fetch its entity, while named operations fail
 * with INVALID_OPERATION unless a subclass overrides handleOperation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.APICodes;

public abstract class AdminEntityHandler {
	protected final Entity entity;

	protected AdminEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * id may be null, since the servlet calls this for a single settings entity.
	 */
	public abstract APIResult getEntity(Long id, APIRequest apiRequest);

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		throw new SDPAPIException(APICodes.CodeEnum.INVALID_OPERATION.getCode());
	}
}
