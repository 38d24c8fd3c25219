/*
 * Launches the EnergyTrace dashboard from a workbench action, remembers the perspective that was
 * active at launch so it can be switched to debug and later restored, and enables or disables its
 * registered UI actions from a list of disable reasons. A static list holds the single live
 * delegate: the constructor adds it, dispose removes it, and getInstance reads it.
 * selectionChanged registers each real action by id, and the first registration hands this
 * delegate to IDEHandler. run records the perspective and then starts the dashboard.
 * addDisableReason and removeDisableReason recompute the enabled state of every registered action.
 */
package com.ti.dvt.energytrace.actions;

import com.ti.dvt.energytrace.Activator;
import com.ti.dvt.energytrace.IDEHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class DashboardAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	 /**
	  * Keyed by action id and filled only through selectionChanged, so enableAll reaches only
	  * actions that have already reported a selection change.
	  */
	 protected HashMap<String, IAction> actions = new HashMap<String, IAction>();
	 /**
	  * The asserts in the constructor, dispose and getInstance expect at most one entry.
	  */
	 static ArrayList<DashboardAction> instances = new ArrayList<DashboardAction>();
	 
	 /**
	  * Any entry disables every registered action; addDisableReason keeps entries unique.
	  */
	 ArrayList<String> disableReasons = new ArrayList<String>();
	 
	public DashboardAction() {
		 assert (instances.isEmpty());
     instances.add(this);
	}

	/**
	 * The action has been activated. The argument of the method represents the
	 * 'real' action sitting in the workbench UI.
	 * 
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
    // Only the action whose id is "energytrace" starts the dashboard; any other id does nothing.
    if (action.getId().equals("energytrace")) {
				try {
					// remember the perspective the launch started from
					final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							final IPerspectiveDescriptor perspective = page.getPerspective();
					// Any failure while reading the window, page or perspective lands in the
					// catch, and the Activator's current perspective id is used instead.
					launchFromPerspective = perspective.getId();
	        } catch (Exception e) {
	        	launchFromPerspective = null;
	        }
	        if (launchFromPerspective == null)
	        	launchFromPerspective = Activator.getDefault().getCurrentPerspectiveID();
	    	runET(action);
    }
		}
    
	/**
	 * Switches to the debug perspective only when the workaround flag is 1, a launch perspective
	 * was recorded, and that perspective is not the simple one (compared ignoring case).
	 */
	public void switchOperationPerspective()
	{	if (Activator._workaround_PreLaunchPerspective == 1)
		if (launchFromPerspective != null)
		if (!launchFromPerspective.equalsIgnoreCase(Activator.perspectiveId_Simple))
		{
			try {
				Activator.getDefault().showDebugPerspective();
			} catch (WorkbenchException e) {
				e.printStackTrace();
				assert (false);
			}
		}
	}
	/**
	 * Null means there is nothing to restore; run sets it, and restorePerspective and
	 * setNoRestorePerspective clear it.
	 */
	private String launchFromPerspective = null;

	public void restorePerspective()
	{
		if (launchFromPerspective == null)
			return;
		
		if (Activator._workaround_PreLaunchPerspective == 1) {
			try {
				Activator.getDefault().showPerspective(launchFromPerspective);
			} catch (WorkbenchException e) {
				e.printStackTrace();
				assert (false);
			}
			// Clearing it makes a second restore call return early; when the flag is not 1 the
			// value is kept.
			launchFromPerspective = null;
		}
	}
	
	public void setNoRestorePerspective() {
		launchFromPerspective = null;
	}

	
	private void runET(IAction action) {
		  IDEHandler.getInstance().startupDashboard();
	}

	public void enableAll(boolean enabled) {
	    for (Iterator<IAction> it = actions.values().iterator(); it.hasNext();) {
	      IAction action = it.next();
	      action.setEnabled(enabled);
	    }
	}
  /**
   * Returns the map itself, so changes made by a caller also change what enableAll touches.
   */
  public HashMap<String, IAction> getActions() {
	    return actions;
	}
	
	/**
	 * Selection in the workbench has been changed. We can change the state of
	 * the 'real' action here if we want, but this can only happen after the
	 * delegate has been created.
	 * 
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
  public void selectionChanged(IAction action, ISelection selection) {
    IAction anAction = actions.get(action.getId());
    if (anAction == null)
			initAction(action);
  }
  
  private void initAction(IAction action) {
    // Only the first action added passes this delegate to IDEHandler; later ones only join the
    // map.
    if (actions.isEmpty()) {
      actions.put(action.getId(), action);
      IDEHandler.getInstance().setDashboardAction(this);
    }
    else {
      actions.put(action.getId(), action);
    }
  }

	/**
	 * We can use this method to dispose of any system resources we previously
	 * allocated.
	 * 
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
  public void dispose() {
		instances.remove(this);
  	assert(instances.isEmpty());
	}

	public static DashboardAction getInstance() {
		// Returns null before any delegate is built or after dispose.
		if (instances.isEmpty())
			return null;
  	assert(instances.size()==1);
  	return instances.get(0);
	}
  
  public boolean addDisableReason(String reason) {
  	// A duplicate reason returns false and leaves the menu state unchanged.
  	if (disableReasons.contains(reason))
  		return false;
  	boolean ret = disableReasons.add(reason);
  	updateMenu();
  	return ret;
  }
  public boolean removeDisableReason(String reason) {
  	// Returns false if the reason was absent, but the menu is still recomputed.
  	boolean ret = disableReasons.remove(reason);
  	updateMenu();
  	return ret;
  }
  public void updateMenu() {
  	// For example, adding "a" and "b" and then removing "a" keeps the actions disabled until "b"
  	// is removed as well.
  	if (disableReasons.isEmpty())
  		enableAll(true);
  	else
  		enableAll(false);
  }
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
