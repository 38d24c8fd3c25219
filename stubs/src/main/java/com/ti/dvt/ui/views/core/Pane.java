// Stand-in for the DVT renderer's graph pane: lists its input's records in a table.
package com.ti.dvt.ui.views.core;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.ui.views.AbstractDataProvider;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.IMarkerService;
import com.ti.dvt.ui.views.IPane;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A pane showing the records of its input (a buffer, or a decorator of one) as table rows.
 * Picking a row fires a "rangeChange" whose marker is the row's "Time".
 */
public class Pane implements IPane {
	final AbstractDataProvider dataProvider = new AbstractDataProvider();
	final IMarkerService markerService = new IMarkerService() {
	};
	final PropertyChangeSupport rangeListeners = new PropertyChangeSupport(this);
	final TableViewer viewer;
	final Display display;
	volatile Object input;
	IBuffer buffer;
	IChannelDescriptor columnsFormat;
	boolean refreshPending;
	final IBuffer.IListener bufferListener = b -> scheduleRefresh();

	public Pane(Composite parent) {
		display = parent.getDisplay();
		viewer = new TableViewer(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider(new ILazyContentProvider() {
			@Override
			public void updateElement(int index) {
				IDataField[] rec = readRecord(index);
				if (rec != null)
					viewer.replace(rec, index);
			}

			@Override
			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}
		});
		viewer.setInput(this);
		viewer.addSelectionChangedListener(e -> {
			Object rec = ((IStructuredSelection) e.getSelection()).getFirstElement();
			if (rec != null)
				rowSelected((IDataField[]) rec);
		});
		viewer.getTable().addDisposeListener(e -> setInput(null));
	}

	public Control getControl() {
		return viewer.getControl();
	}

	/** Shows another input; may be called from any thread. */
	public synchronized void setInput(Object newInput) {
		if (newInput == input)
			return;
		if (buffer != null)
			buffer.removeListener(bufferListener);
		input = newInput;
		buffer = (newInput instanceof IBuffer) ? (IBuffer) newInput
				: (newInput instanceof IDataDecorator && ((IDataDecorator) newInput).getInput() instanceof IBuffer)
						? (IBuffer) ((IDataDecorator) newInput).getInput() : null;
		if (buffer != null)
			buffer.addListener(bufferListener);
		scheduleRefresh();
	}

	synchronized IBuffer getBuffer() {
		return buffer;
	}

	IDataField[] readRecord(int index) {
		IBuffer b = getBuffer();
		if (b == null || b.getFormat() == null || index >= b.count())
			return null;
		try {
			IDataField[] rec = b.getFormat().createRecord();
			b.getRecord(index, rec);
			return rec;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Refreshes the table on the UI thread, at most a few times a second. */
	void scheduleRefresh() {
		synchronized (this) {
			if (refreshPending)
				return;
			refreshPending = true;
		}
		if (display.isDisposed())
			return;
		display.asyncExec(() -> display.timerExec(250, this::refresh));
	}

	void refresh() {
		synchronized (this) {
			refreshPending = false;
		}
		if (viewer.getControl().isDisposed())
			return;
		IBuffer b = getBuffer();
		IChannelDescriptor fmt = (b != null) ? b.getFormat() : null;
		if (fmt != columnsFormat) {
			for (TableColumn c : viewer.getTable().getColumns())
				c.dispose();
			columnsFormat = fmt;
			for (int i = 0; fmt != null && i < fmt.getNumFields(); i++) {
				final int field = i;
				TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT);
				col.getColumn().setText(fmt.getFieldName(i));
				col.getColumn().setWidth(100);
				col.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						IDataField f = ((IDataField[]) element)[field];
						return (f != null) ? f.toString() : "";
					}
				});
			}
			viewer.getTable().removeAll();
		}
		int n = (fmt != null) ? b.count() : 0;
		if (n < viewer.getTable().getItemCount())
			viewer.getTable().removeAll();
		viewer.setItemCount(n);
	}

	/** A row was picked: fires a range change with the row's time as the marker. */
	void rowSelected(IDataField[] rec) {
		try {
			int timeField = columnsFormat.findField("Time");
			double time = ((Numeric) rec[timeField]).doubleValue();
			rangeListeners.firePropertyChange(
					new PropertyChangeEvent(this, "rangeChange", null, new RangeChange(Double.NaN, Double.NaN, time)));
		} catch (NoSuchFieldException e) {
		}
	}

	@Override
	public Object getInput() {
		return input;
	}

	@Override
	public AbstractDataProvider getDataProvider() {
		return dataProvider;
	}

	@Override
	public IMarkerService getMarkerService() {
		return markerService;
	}

	@Override
	public void addRangeChangeListener(PropertyChangeListener listener) {
		rangeListeners.removePropertyChangeListener(listener);
		rangeListeners.addPropertyChangeListener(listener);
	}

	@Override
	public void removeRangeChangeListener(PropertyChangeListener listener) {
		rangeListeners.removePropertyChangeListener(listener);
	}

	@Override
	public void notifyRangeChange(PropertyChangeEvent event) {
		rangeListeners.firePropertyChange(event);
	}

	@Override
	public void rangeChangeNotified(PropertyChangeEvent event) {
	}
}
