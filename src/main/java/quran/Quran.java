/*
 * MIDlet entry point: builds the index canvas and the registration form once, shows the canvas
 * when registered, which is the default, or the form otherwise, and keeps a static instance so
 * other screens can end the app through exit().
 */
package quran;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Quran extends MIDlet {
    /**
     * Set by the constructor and cleared by exit(); RegistrationForm also writes registered
     * through it.
     */
    static Quran instance;

    private Display display;
    private MushafCanvas mushafCanvas;
    private RegistrationForm registrationForm;
    public boolean registered = true;
	
	/** Creates a new instance of Quran*/
	public Quran() {
		Quran.instance = this;
		display = Display.getDisplay(this);
        mushafCanvas = new MushafCanvas(display, null);
        registrationForm = new RegistrationForm(mushafCanvas);
	}
		   
	// Starts the application
	public void startApp() {
        if(registered) {
            // Show Menu
            display.setCurrent(mushafCanvas);
        }
        else {
            display.setCurrent(registrationForm);
        }
	}
	
	// Pause the application
	public void pauseApp() {}
	
	// Destroy the application
	public void destroyApp(boolean force) {}
	
    public static void exit() {
    	Quran.instance.destroyApp(true);
        Quran.instance.notifyDestroyed();
        Quran.instance = null;
    }
}
