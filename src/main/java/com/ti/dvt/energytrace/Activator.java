/*
 * Plug-in activator that sets up the EnergyTrace runtime parameters and keeps them in step with
 * preferences, an ini file and saved state. The constructor registers the transport and decoder
 * factories and, outside scripting mode, creates a perspective listener. start publishes the
 * shared instance, sets the debug, trace and logger levels, then feeds the RuntimeParameter from
 * preferences, then ini properties, then the saved EnergyTrace.xml properties, each pass applied
 * over the one before. stop writes the saved properties and persistent objects back. The inner
 * Config re-applies every preference whenever any preference changes. In scripting mode there is
 * no preference store or UI listener.
 */
package com.ti.dvt.energytrace;

import com.ti.ccstudio.devicemodel.ISA;
import com.ti.dvt.energytrace.core.RuntimeParameter;
import com.ti.dvt.energytrace.uia.LoggerDecoder;
import com.ti.dvt.energytrace.uia.Transport;
import com.ti.dvt.energytrace.uia.UIALogger;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.ti.dvt.energytrace"; //$NON-NLS-1$
    
    // The IDE product name
    public static String TradeMark = "\u2122";
    public static String ProductName = "EnergyTrace";
    /**
     * Built once during class initialisation, so later assignments to ProductName or TradeMark do
     * not change this value.
     */
    public static String ProductNameTM = ProductName+TradeMark;

    // The shared instance
    private static Activator plugin;
    
    public static int _workaround_PreLaunchPerspective = 1;
    
    /**
     * Reset by the static initializer from the "dvt.energytrace.Engineering" system property.
     */
    public static int engineeringLevel = 0;


    /** ctor
     */
    public Activator() {
        com.ti.dvt.core.Activator.getDefault();  // make sure DVTCore has started
        
        // register factories
        Transport.registerFactory();
        LoggerDecoder.registerFactory();
        
        // Static fields are initialised before any instance exists, so scripting is already known
        // here; in scripting mode perspectiveListener stays null, and start and stop test for
        // that.
        if (!scripting) {
            IDEHandler.getInstance();
            // create perspective listener
            perspectiveListener = new PerspectiveListener();
        }
    }
    
    /**
     * This method is called upon plug-in activation
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Must be set before the getDefault() call below, which returns this field.
        plugin = this;
        
        symbolicName = getDefault().getBundle().getSymbolicName();

        // Handle debug/trace flags
        debug = getDefault().isDebugging() && 
            Boolean.valueOf(Platform.getDebugOption(symbolicName+"/debug"));
        
        trace = getDefault().isDebugging() && 
            Boolean.valueOf(Platform.getDebugOption(symbolicName+"/trace"));
        
        // Get the bootstrap logger and initialize it
        UIALogger.setType(UIALogger.Type.Console); // Console backend
        java.util.logging.Logger logger = UIALogger.getLogger();
        // Debug mode lets every log record through; otherwise only SEVERE records pass.
        if (debug) {
            logger.setLevel(Level.ALL);
        }
        else {
            logger.setLevel(Level.SEVERE);
        }

        // Apply the preference values to the runtime parameters.
        config.applyPreferences();

        // Then the ini properties.
        loadIniProperties();

        // 'persistToRuntime' is called inside 'loadStates'
        loadStates();
        
        // Null in scripting mode, where no perspective tracking is done.
        if (perspectiveListener != null) {
            perspectiveListener.activate();
        }
    }

    /**
     * This method is called when the plug-in is stopped
     */
    public void stop(BundleContext context) throws Exception {
        // Runs first, while the bundle is still started and getStateLocation is still usable.
        saveStates();
        
    	plugin = null;
    	
    	// Perform superclass's 'stop'
        super.stop(context);
        
        if(perspectiveListener != null) {
            perspectiveListener.deactivate();
        }
    }

    /**
     * Returns the shared instance
     *
     */
    public static Activator getDefault() {
        // In scripting mode the instance is built on first use without start ever running, so
        // preferences, ini and saved state are not applied to it.
        if (plugin == null && isScripting()) {
            plugin = new Activator();
        }
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    @Deprecated
    public void setUserEnable(boolean enable)
    {
        // The deprecated accessors below just forward to Config; new code should call getConfig()
        // directly.
        config.setAutoStart(enable);
    }
    
    @Deprecated
    public boolean isUserEnabled()
    {
        return config.isAutoStart();
    }
    
    @Deprecated
    public void setEnergyOnlyMode(boolean analog) {
        config.setModeAnalog(analog);
    }

    @Deprecated
    public boolean isEnergyOnlyMode() {
        
        return config.isModeAnalog();
           
    }

    @Deprecated
    public boolean isFreeRunning() {
        return config.isFreeRunning();
    }

    @Deprecated
    public void setFreeRunning(boolean isFreeRunning) {
        config.setFreeRunning(isFreeRunning);
    }

    /**
     * Initialised as an instance field, so Config is built, and registers itself with the
     * preference store, before the constructor body runs.
     */
    private Config config = this.new Config();

    public Config getConfig() {
        return config;
    }

    public RuntimeParameter getRuntimeParameter() {
        return config.getRuntimeParameter();
    }

    /**
     * Bridges the preference store and the RuntimeParameter that the rest of the plug-in reads;
     * also writes some values into the outer persistent properties.
     */
    public class Config implements IPropertyChangeListener 
    {
        RuntimeParameter runtimeParameter = new RuntimeParameter();
        
        /**
         * Stays null in scripting mode; every accessor below checks this and then returns null or
         * false, or does nothing.
         */
        IPreferenceStore preferenceStore = null;
        
        public Config() 
        {
            if (!Activator.isScripting()) 
            {
                preferenceStore = Activator.this.getPreferenceStore();
                preferenceStore.addPropertyChangeListener(this); 
            }   
        }
        
        IPreferenceStore getPreferenceStore() {
            return preferenceStore;
        }
        
        public RuntimeParameter getRuntimeParameter() {
            return runtimeParameter;
        }
        
        public RuntimeParameter.EnumMode getRuntimeMode() {
            // The preference mode is capped by the mode held in the runtime parameter, using
            // EnumMode.min to pick the lower of the two.
            RuntimeParameter.EnumMode mode = RuntimeParameter.EnumMode.fromStringId(getPreference("Mode"));
            
            // Make sure that what is in the preference store
            // does not exceed what is in the RuntimeParameter.
            RuntimeParameter.EnumMode rmode = RuntimeParameter.EnumMode.fromStringId(
                runtimeParameter.getRuntimeProperty("Mode"));
                        
            return RuntimeParameter.EnumMode.min(mode, rmode);
        }
        
        public String getPreference(String name) {
            // In scripting mode this returns null, not an empty string.
            if (getPreferenceStore() == null) return null;
            return getPreferenceStore().getString(name);
        }
        
        // Set a property that is located in the preference store.
        public void setPreference(String name, String value) {
            if (getPreferenceStore() == null) return;
            
            // The following will also call propertyChange() method
            getPreferenceStore().setValue(name, value);
        }
        
        public void setPreference(String name, boolean flag) {
            if (getPreferenceStore() == null) return;
            
            // The following will also call propertyChange() method
            getPreferenceStore().setValue(name, flag);
        }
        
        public boolean isPreference(String name) {
            if (getPreferenceStore() == null) return false;
            
            return getPreferenceStore().getBoolean(name);
        }

        // Invoke only for applying Preference Store changes
        public void propertyChange(PropertyChangeEvent event) {
            // Values of preference items have changed, thus
            // update the runtimeParameter with those values.
            applyPreferences();
        }
        
        public boolean isAutoStart() {
            return runtimeParameter.isAutoStart();
        }
        
        public void setAutoStart(boolean isAutoStart) {
            runtimeParameter.setRuntimeProperty("AutoStart", isAutoStart);
        }
        
        public boolean isFreeRunning() {
            return runtimeParameter.isFreeRunning();
        }
        
        public void setFreeRunning(boolean isFreeRunning) {
            runtimeParameter.setRuntimeProperty(
                "FreeRunning", isFreeRunning);
        }
        
        public boolean isModeAnalog() {
            return runtimeParameter.isModeAnalog();
        }

        public boolean isModeDigital() {
            return runtimeParameter.isModeDigitalOnly();
        }
        
        public void setModeAnalog(boolean isAnalogOnly) {
            // No-op when the analog flag already matches; otherwise true writes Analog and false
            // writes Analog_PC_PERIF, so switching back to false does not restore an earlier mode
            // such as Digital.
            if (isAnalogOnly == isModeAnalog()) {
                return;
            }
            String newVal = RuntimeParameter.EnumMode.Analog_PC_PERIF.getStrId();
            if (isAnalogOnly) {
                newVal = RuntimeParameter.EnumMode.Analog.getStrId();
            }
            runtimeParameter.setRuntimeProperty("Mode", newVal);
        }

        
        public int getCaptureLen() {
            Integer val = runtimeParameter.getRuntimePropertyIntValue("CaptureLen");
            // -1 marks that no CaptureLen is set in the runtime parameter.
            return val == null ? -1 : val;
        }

        public void setCaptureLen(int value) {
            // Stored as a string in the persistent properties, so it is written out on stop and
            // replayed into the runtime as a string by persistToRuntime on the next start.
            setPersistentProperty("CaptureLen", Integer.toString(value));
            runtimeParameter.setRuntimeProperty("CaptureLen", value);
        }
        
        public String getFilterName() {
            return runtimeParameter.getRuntimeProperty("FilterName");
        }
        
        public void setFilterName(String name) {
            // A null name removes the key from the persistent properties and passes null to the
            // runtime parameter.
            setPersistentProperty("FilterName", name);
            runtimeParameter.setRuntimeProperty("FilterName", name);
        }

        /**
         * Get the values of preference items and then update 
         * the runtime parameter with these values.
         */
        public void applyPreferences() 
        {
            // Without a store (scripting mode) the runtime parameter keeps whatever values it
            // already has.
            if (getPreferenceStore() == null) 
                return;
            
            String key;
            String strValue;
            boolean bValue;
            double dValue;

            /*** Mode Selection ***/
            key = "Mode";
            strValue = 
                getPreferenceStore().getString(key);
            runtimeParameter.setRuntimeProperty(key, strValue);
            
            /*** Auto Start ***/
            key = "AutoStart";
            bValue = 
                getPreferenceStore().getBoolean(key);
            runtimeParameter.setRuntimeProperty(key, bValue);

            /*** Battery ***/
            RuntimeParameter.Battery battery = runtimeParameter.getBattery();
            // Battery settings are copied only when the runtime parameter supplies a Battery
            // object.
            if (battery != null) {

                String type = getPreferenceStore().getString("CellType");
                battery.setName(type);

                String strVoltage = getPreferenceStore().getString("CellVoltage");
                // Empty or unparsable text becomes NaN, e.g. "3.6" gives 3.6 while "" or "abc"
                // give NaN.
                battery.setVoltage(stringToDouble(strVoltage));
                
                int cap = getPreferenceStore().getInt("CellCapacity");
                battery.setCapacity(cap);

                String strDischarge = getPreferenceStore().getString("CellSelfDischarge");
                battery.setDischargeRate(stringToDouble(strDischarge));
                
                String strPeakPulse = getPreferenceStore().getString("CellPeakCurrentPulse");
                battery.setPeakCurrentPulse(stringToDouble(strPeakPulse));
                
                String strPeakCont = getPreferenceStore().getString("CellPeakCurrentContinuous");
                battery.setPeakCurrentContinuous(stringToDouble(strPeakCont));
                
                int lifetime = getPreferenceStore().getInt("CellLifetime");
                battery.setLifetime(lifetime);
            }
            
            
            /*** Target Connection ***/
            key = "TargetConnection";
            strValue = getPreferenceStore().getString(key);
            // The value "XDS_ET", compared case-insensitively, is rewritten to the XDS110 name in
            // the store. If the store notifies listeners, propertyChange calls applyPreferences
            // again; that nested pass reads XDS110, does not write, and the nesting ends after one
            // level.
            if (strValue.equalsIgnoreCase("XDS_ET")) {
                strValue = RuntimeParameter.EnumTargetConnection.XDS110.name();
                getPreferenceStore().setValue(key, strValue);
            }
            runtimeParameter.setTargetConnection(strValue);

            /*** Target Device ***/
            key = "TargetDevice";
            strValue = getPreferenceStore().getString(key);
            runtimeParameter.setRuntimeProperty(key, strValue);

            /*** Target Power Supply ***/
            key = "TargetVoltage";
            dValue = 
                getPreferenceStore().getDouble(key);
            runtimeParameter.setTargetVoltage(dValue);

            /*** Shunt Current ***/
            key = "ShuntCurrent";
            strValue = 
                getPreferenceStore().getString(key);
            runtimeParameter.setRuntimeProperty(key, strValue);

            /** SaveCST **/
            key = "SaveCST";
            bValue = 
                getPreferenceStore().getBoolean(key);
            runtimeParameter.setRuntimeProperty(key, bValue);
            
            /** SaveCSV **/
            key = "SaveCSV";
            bValue =
                getPreferenceStore().getBoolean(key);
            runtimeParameter.setRuntimeProperty(key, bValue);

        }
        
        /**
         * Re-applies the saved persistent properties over the current runtime values.
         */
        public void applyLocalStates() 
        {
            persistToRuntime();
        }
        
        private double stringToDouble(String str) {
            double result = Double.NaN;
            // Null and empty strings skip parsing; a NumberFormatException is swallowed, so every
            // bad input yields NaN.
            if (str != null && !str.isEmpty()) {
                try {
                    result = Double.parseDouble(str);
                } catch (NumberFormatException e) {
                    
                } 
            }
            return result;
        }    

         
        public void checkEmuCapabilities() 
        {
            // Only forces Digital mode; when the emulator is not digital-only the current mode is
            // left unchanged.
            if (IDEHandler.getInstance().isDigitalModeOnly()) {
                runtimeParameter.setMode(RuntimeParameter.EnumMode.Digital);
            }
            
        }
    };

    /**
     * Get a reference to the logger for this plug-in
     * 
     */
    public static Logger getLogger() {
        return UIALogger.getLogger();
    }
    
    // Save / Restore Support
    
    Properties properties = new Properties();
    
    private void setPersistentProperty(String key, String value) {
        // Properties is a Hashtable and rejects null values, so a null value is stored by removing
        // the key.
        if (value == null) 
            properties.remove(key);

        else 
            properties.setProperty(key, value);
    }
    
    
    
    String getPropertiesFileName() {
        return getStateLocation().toOSString() 
                        + File.separator
                        + "EnergyTrace.xml";
    }

    
    /**
     * Write errors are ignored, and the persistent objects are saved whether or not the properties
     * file was written.
     */
    void saveStates() {
        String filename = getPropertiesFileName();
        
        try (FileOutputStream out = new FileOutputStream(filename)) {
            properties.storeToXML(out, "Texas Instruments Code Composer Studio EnergyTrace Plugin");
            
        } 
        catch (FileNotFoundException exc) {
        } catch (IOException exc) {
        }
        
        savePersistentObjs();
    }
    
    
    
    /**
     * A missing or unreadable file leaves the properties as they were; whatever they hold is then
     * pushed into the runtime parameter before the persistent objects are read.
     */
    void loadStates() {
        String filename = getPropertiesFileName();

        try {
            FileInputStream in = new FileInputStream(filename);
            properties.loadFromXML(in);
            
        } 
        catch (FileNotFoundException exc) {
        } catch (IOException exc) {
        }
        
        persistToRuntime();
        loadPersistentObjs();
    }

    /**
     * The casts hold because setPersistentProperty and loadFromXML only ever store String keys and
     * values.
     */
    private void persistToRuntime() {
        Enumeration<Object> keys = properties.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)properties.get(key);
            getRuntimeParameter().setRuntimeProperty(key, value);
        }
    }
    
    
    // Persist EnergyTrace Objects in etpo.xml
    
    HashMap<String, Object> persistObjs = new HashMap<String, Object>();

   
    public void putPersistentObj(String key, Object obj) {
        // Null and empty keys are ignored; a null object is accepted because HashMap allows null
        // values.
        if (key == null || key.isEmpty()) return;
        persistObjs.put(key, obj);
    }

    
    public Object getPersistentObj(String key) 
    {
        return persistObjs.get(key);
    }


    /**
     * Serialises the whole map with XMLEncoder to etpo.xml in the state location, so stored
     * objects must be encodable by XMLEncoder to survive a restart.
     */
    private void savePersistentObjs() {
        XMLEncoder encoder = null;
        String filename = getStateLocation().toOSString() 
                + File.separator
                + "etpo.xml";

        if (persistObjs == null) {
            persistObjs = new HashMap<String, Object>();
        }
        
        try {
            encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(filename)));        
            encoder.writeObject(persistObjs);    
        }
        catch (Exception exc) {
            // Drop the possibly broken file
            new File(filename).deleteOnExit();
            assert(false);
        }
        finally {
            if (encoder != null) encoder.close();
        }
        

    }
    
    
    @SuppressWarnings("unchecked")
    private void loadPersistentObjs() {
        Object result = null;
        XMLDecoder decoder = null;
        // Cleared first, so a missing, unreadable or non-map file leaves an empty map.
        persistObjs.clear();
        String filename = getStateLocation().toOSString() 
                + File.separator
                + "etpo.xml";
        

        try {   
            decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)));
            result = decoder.readObject();            
        }
        catch (FileNotFoundException exc) {
        }                   
        catch (Exception exc) {
            // Unreadable content: remove the file
            new File(filename).delete();
        }
        finally {
            if (decoder != null) decoder.close();
        }
        
        // Only a HashMap replaces the map; any other decoded object is dropped.
        if (result != null &&
           (result instanceof HashMap)) {
            
            persistObjs = (HashMap<String, Object>) result;            
        }
    }
    
    
    // Support scripting mode.
    
    private static boolean scripting = Boolean.valueOf(System.getProperty("scripting")); //$NON-NLS-1$
    
    /**
     * Read once at class initialisation from the "scripting" system property; an absent property
     * gives false.
     */
    public static boolean isScripting() {
        return scripting;
    }
    
    // <<Perspective Details>>
    private String lastPerspectiveID = null;
    private String currentPerspectiveID = null; 
    
    public String getLastPerspectiveID(){
        return lastPerspectiveID;
    }
    
    public String getCurrentPerspectiveID(){
        return currentPerspectiveID;
    }

    
    private PerspectiveListener perspectiveListener = null;
    
    public class PerspectiveListener implements IPerspectiveListener {

        /**
         * Takes the active perspective of the active window. Any failure on that chain, for
         * example no active window during startup, falls back to the registry's default
         * perspective. Only the workbench windows open at this moment get the listener.
         */
        public void activate() {
            try {
                currentPerspectiveID = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
            }
            catch (Exception e) {
                currentPerspectiveID = null;
            }
            if (currentPerspectiveID == null) {
                currentPerspectiveID = PlatformUI.getWorkbench().
                    getPerspectiveRegistry().getDefaultPerspective(); 
            }
            
            for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                workbenchWindow.addPerspectiveListener(this);
            }
        }
        
        public void deactivate() {
            for (IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                workbenchWindow.removePerspectiveListener(this);
            }
        }

        @Override
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            // Keeps one step of history: the old current ID becomes the last ID before the new one
            // is recorded.
            lastPerspectiveID = currentPerspectiveID;
            currentPerspectiveID = perspective.getId();
        }

        @Override
        public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
        }
    }

    
    // <<Perspective Details>>
    //Make a call to these methods to change the current perspective to the corresponding one.
    
    public static String perspectiveId_Debug = "com.ti.ccstudio.TIDebugPerspective";
    
    public static String perspectiveId_Edit = "com.ti.ccstudio.TICPerspective";

    public static String perspectiveId_Simple = "com.ti.ccstudio.TISimplePerspective";
    
    public void showDebugPerspective() throws WorkbenchException{  
        showPerspective(perspectiveId_Debug);
    }
    
    public void showPerspective(String perspectiveId) throws WorkbenchException{
            // Opens the perspective in the currently active workbench window.
            PlatformUI.getWorkbench().showPerspective(perspectiveId,
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    }

    
    private static String symbolicName = "";
    public static boolean debug = false;
    public static boolean trace = false;
    
    /**
     * Read-only settings from dvt/et.ini in the bundle, also used as feature flags by the supportX
     * methods below.
     */
    Properties iniProperties = new Properties();
    
    /**
     * Applied after the preferences in start, so ini values are applied over preference values for
     * the same keys.
     */
    private void iniToRuntime() {
        Enumeration<Object> keys = iniProperties.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)iniProperties.get(key);
            getRuntimeParameter().setRuntimeProperty(key, value);
        }
    }
    
    private void loadIniProperties() {
        String filename = getIniPropertiesFileName();
        
        // No ini file in the bundle means no ini properties and nothing applied to the runtime.
        if (filename == null) {
            return;
        }

        try {
            FileInputStream in = new FileInputStream(filename);
            // The file is parsed in the XML properties format despite its .ini name; read errors
            // are ignored and any entries loaded so far are still applied.
            iniProperties.loadFromXML(in);
            
        } 
        catch (FileNotFoundException exc) {
        } catch (IOException exc) {
        }

        iniToRuntime();

    }
    
    private String getIniPropertiesFileName() {
        Bundle bundle = getDefault().getBundle();
        // Returns null when the bundle does not contain dvt/et.ini.
        URL iniURL = FileLocator.find(bundle, new Path("dvt/et.ini"), null);
        
        if (iniURL == null) {
            return null;
        }
        
        try {
            // Turns a bundle URL into a file: URL whose path FileInputStream can open.
            iniURL = FileLocator.toFileURL(iniURL);
        } 
        catch (IOException e) {
            return null;
        }
        
        return iniURL.getPath();
    }
    
    
    static {
        // Runs after all the static field initializers above it. Integer.parseInt(null) throws
        // NumberFormatException, so an absent "dvt.energytrace.Engineering" property gives 0, as
        // does a non-numeric value such as "x"; the other fields are set again to the same values
        // they were declared with.
        engineeringLevel = 0;
        try {
            engineeringLevel = Integer.parseInt(System.getProperty("dvt.energytrace.Engineering"));
        } catch (NumberFormatException ex) {
            engineeringLevel = 0;
        }
        debug = false;
        trace = false;
        symbolicName = "";
        scripting = Boolean.valueOf(System.getProperty("scripting")); //$NON-NLS-1$
        perspectiveId_Debug = "com.ti.ccstudio.TIDebugPerspective";
        perspectiveId_Edit = "com.ti.ccstudio.TICPerspective";
        perspectiveId_Simple = "com.ti.ccstudio.TISimplePerspective";
    }
    
    // Feature flags read from the ini properties
    public boolean supportHDR() {
        // Reads the shared instance's ini properties; true only when ET_HDR is "true" (any case),
        // false when absent.
        return Boolean.parseBoolean(getDefault().iniProperties.getProperty("ET_HDR"));
    }
    
    public boolean supportLPRF() {
        return Boolean.parseBoolean(getDefault().iniProperties.getProperty("ET_LPRF"));
    }
    
    public boolean supportCurrentGraph() {
        return Boolean.parseBoolean(getDefault().iniProperties.getProperty("CurrentGraph"));
    }
    
    /**
     * Matches either an installed ISA's name or its id against the given string and stops at the
     * first match; an empty ISA list gives false.
     */
    public boolean hasISAInstalled(String name) {
        boolean installed = false;
        
        Iterator<ISA> itr = ISA.getInstances().iterator();
        while(itr.hasNext()) {
            ISA _isa = itr.next();
            String _name = _isa.getName();
            String _id = _isa.getId();
            if (_name.equals(name) || _id.equals(name)) {
                installed = true;
                break;
            }
        }
        
        return installed;
    }
    
}
