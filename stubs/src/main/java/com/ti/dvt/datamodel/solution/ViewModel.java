// Stand-in for the DVT data model's view model of a solution (com.ti.dvt.datamodel.solution.ViewModel).
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The views of a solution. Each has an id "&lt;view type&gt;:&lt;title&gt;", panes with their
 * property holders, and the name of the buffer it shows. A view part sets its pane on the pane
 * info when it is shown and clears it when it closes.
 */
public class ViewModel {
	/** One view of the solution. */
	public static class View implements IViewInfo {
		final String id;
		final String viewType;
		final String title;
		final ArrayList<Pane> panes = new ArrayList<Pane>();
		volatile String bufferName;

		View(String viewType, String title) {
			this.viewType = viewType;
			this.title = title;
			this.id = viewType + ":" + title;
		}

		public String getTitle() {
			return title;
		}

		/** @return the name of the buffer connected to this view, or null. */
		public String getBufferName() {
			return bufferName;
		}

		public int getPaneCount() {
			return panes.size();
		}

		public Pane getPaneInfo(int index) {
			return index >= 0 && index < panes.size() ? panes.get(index) : null;
		}
	}

	/** One pane of a view: its property holder and the pane while the view is shown. */
	public static class Pane implements IViewInfo.IPaneInfo {
		final Object properties;
		volatile IPane pane;

		Pane(Object properties) {
			this.properties = properties;
		}

		public Object getProperties() {
			return properties;
		}

		public IPane getPane() {
			return pane;
		}

		public void setPane(IPane pane) {
			this.pane = pane;
		}
	}

	/** Connects buffers to views. */
	public class ConnectionMgr {
		/** Makes the view show the buffer of that name. */
		public void connect(String bufferName, String viewId) {
			View v = views.get(viewId);
			if (v != null)
				v.bufferName = bufferName;
		}
	}

	final LinkedHashMap<String, View> views = new LinkedHashMap<String, View>();
	final ConnectionMgr connections = new ConnectionMgr();

	/** Adds a view with one pane per property holder given (null for a pane without properties). */
	public View addView(String viewType, String title, Object... paneProperties) {
		View v = new View(viewType, title);
		for (Object p : paneProperties)
			v.panes.add(new Pane(p));
		views.put(v.id, v);
		return v;
	}

	public String[] getViewIDs() {
		return views.keySet().toArray(new String[0]);
	}

	/** @return the view with that id, or null. */
	public View getViewInfo(String viewId) {
		return views.get(viewId);
	}

	public ConnectionMgr getConnectionMgr() {
		return connections;
	}
}
