// Stand-in for the debugger's listener of events carrying an object.
package com.ti.debug.engine.events.types;

public interface IObjectEventListener<T> {
	void onEvent(T object);
}
