import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class DCLux extends MIDlet {
    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void setLanguage(int index) {
    }

    public String[][] getLevelNames() {
        return null;
    }

    public String getLevelName(int id) {
        return null;
    }
}
