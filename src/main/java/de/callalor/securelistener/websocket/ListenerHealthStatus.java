/*
 * Holds the data-connection counts and renders them as a fixed two-field JSON object.
 */
package de.callalor.securelistener.websocket;

public record ListenerHealthStatus(int totalDataConnections, int usedDataConnections) {

	public String toJson() {
		return "{\"totalDataConnections\":" + totalDataConnections + ",\"usedDataConnections\":" + usedDataConnections
				+ "}";
	}
}
