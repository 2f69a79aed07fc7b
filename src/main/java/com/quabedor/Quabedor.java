/*
 * A MIDlet that keeps its one instance in a static field so other code can reach it through static
 * methods, and passes its lifecycle on to a MainController built in the constructor. The first
 * start opens the about view. A start after pauseApp only clears the restarting flag. destroyApp
 * hands off to the controller's shutdown.
 */
package com.quabedor;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainController;

public class Quabedor extends MIDlet
{
    private static String vendor    = "";
    private static String model     = "";
    private static Quabedor instance;
    private MainController controller;
    
    
    public Quabedor()
    {
        // The instance is assigned before the controller is built, so the static accessors already
        // resolve while that constructor runs; getVersion and refreshMain read instance without a
        // null check.
        Quabedor.instance = this;
        controller  = new MainController(this);
        vendor      = "Nokia";
        model = "7610";
    }
    
    public static MIDlet getInstance()
    {
        return instance;
    }
    
    public static void refreshMain()
    {
        if (instance.controller != null) {
            instance.controller.requestExit();
        }
    }
    
    public static String getVersion()
    {
        return instance.getAppProperty("MIDlet-Version");
    }
    
    public static String getVendor() {
        return Quabedor.vendor;
    }
    
    public static void exitApp()
    {
        // destroyApp runs before notifyDestroyed so the controller gets its shutdown call while the
        // MIDlet is still live; a state-change exception skips notifyDestroyed.
        try {
            if (Quabedor.instance != null) {
                Quabedor.instance.destroyApp(true);
                Quabedor.instance.notifyDestroyed();
            }
        } catch (MIDletStateChangeException ex) {}
    }
    
    public static String getModel() {
        return Quabedor.model;
    }
    
    protected void startApp()
    {
        if (controller != null) {
            // pauseApp sets the restarting flag, so a start that follows a pause only clears it; a
            // start with the flag unset opens the about view.
            if (controller.isRestarting()) 
                controller.setRestarting(false);
            else 
            {
                controller.openAbout();
            }
        }
    }

    protected void pauseApp() 
    { 
        if (controller != null) controller.setRestarting(true);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        controller.shutdown();
    }
}
