// Stand-in for the debugger's event source of object events.
package com.ti.debug.engine.events;

import com.ti.debug.engine.events.types.IObjectEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectEvent<T> {
	private final CopyOnWriteArrayList<IObjectEventListener<T>> listeners = new CopyOnWriteArrayList<>();

	public void addIObjectEventListener(IObjectEventListener<T> listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeIObjectEventListener(IObjectEventListener<T> listener) {
		listeners.remove(listener);
	}

	public void fire(T object) {
		for (IObjectEventListener<T> listener : listeners)
			listener.onEvent(object);
	}
}
