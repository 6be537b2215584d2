/*
 * Wraps an administration command's parameter map and payload bytes by handing both to the
 * CommandModel constructor.
 */
package de.callalor.securelistener.administration;

import java.util.Map;

public class CommandRequest extends CommandModel {	
	public CommandRequest(Map<String, String> params, byte[] payload) {
		super(params, payload);
	}
}
