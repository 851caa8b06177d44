/*
 * Read-only holder of a network's id, name and locations, with no CREATOR of its own.
 */
package com.pelrinex.api.models;

public class Network {
	private Location[] locations;
	private int network_id;
	private String name;
	
	public int getNetworkId () {
		return network_id;
	}
	
	public String getName () {
		return name;
	}
	
	public Location[] getLocations() {
		return locations;
	}
}
