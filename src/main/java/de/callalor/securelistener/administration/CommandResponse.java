/*
 * Carries a command's response headers and data bytes by handing both to the CommandModel
 * constructor.
 */
package de.callalor.securelistener.administration;

import java.util.Map;

public class CommandResponse extends CommandModel {

	public CommandResponse(Map<String, String> headers, byte[] data) {
		super(headers, data);	
	}
}
