/*
 * Writes a lock status into a caller's JSON writer as a "lock" member. The member holds whether
 * the lock is held, an optional localised message, and the object IDs of the inheritors to
 * refresh.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

/**
 * A collection of common view methods relating to locks
 * 
 */
public abstract class EditViewHelper {

	public static void renderLockAsJson(LockStatus lockStatus, JSONWriter json) {
		// A null key skips the message, so the message source is never used and may be null.
		renderLockAsJson(lockStatus, json, null, null);
	} 
	
	public static void renderLockAsJson(LockStatus lockStatus, JSONWriter json, GlobalisationKey messageKey, FestivalMessageSource messageSource) {
		
		// The key is written before its object, so the caller must already be inside an open JSON
		// object.
		json.key("lock");
		json.object();

		String lockHeld = lockStatus.isLockHeld() ? "true" : "false";
		json.keyValue("held", lockHeld);

		// Only the key is checked, so a non-null key needs a non-null message source. The
		// localised scope name, the user and the lock time fill message arguments 0, 1 and 2.
		if (null != messageKey) {
			LockStatus.Scope scope = lockStatus.getScope();
			
			String scopeStr = messageSource.getMessage(scope.getGlobalisationKey());
			
			String message = messageSource.getMessage(messageKey, new Object[] { scopeStr, lockStatus.getUser(), lockStatus.getLockedAt() });
			json.keyValue("message", message);
		}
		
		// Guids needing refresh
		GuidList inheritors = lockStatus.getInheritors();
		json.key("refreshGuids");
		json.array();
		// Each inheritor contributes its object ID, and an empty list still writes an empty
		// "refreshGuids" array.
		for (Guid guid : inheritors) {
			json.value(guid.getObjectId());
		}
		json.endArray();
		
		json.endObject();
		
	}
	
}
