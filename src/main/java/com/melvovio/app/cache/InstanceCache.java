package com.melvovio.app.cache;

import java.util.HashMap;

public abstract class InstanceCache {
	/**
	 * One map is shared by all subclasses, so ids must be unique across every subclass.
	 */
	private static HashMap<String, InstanceCache> instances = new HashMap<String, InstanceCache>();

	// Returns the instance stored under the id, creating it with the factory on first request.
	protected static InstanceCache getOrCreate(String id, Factory factory) {
		if (!instances.containsKey(id)) {
			instances.put(id, factory.create());
		}
		return instances.get(id);
	}
	
	/**
	 * After removal, the next getOrCreate for this id builds a fresh instance.
	 */
	public static void remove(String id){
		instances.remove(id);
	}

	public interface Factory {
		InstanceCache create();
	}
}
