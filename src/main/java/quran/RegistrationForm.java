/*
 * Lets the user enter a serial number or skip straight to the index canvas. Register checks the
 * upper-cased serial against PageReader.getSerialKey() through verifySerial. On success, the
 * serial as typed is stored in record 1 of the rgstr record store, the app's registered flag is
 * set and a thank-you alert leads to the canvas; otherwise an error alert returns to this form.
 */
package quran;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class RegistrationForm extends Form implements CommandListener {
    private TextField serialField = new TextField("", "", 50, TextField.ANY);
    private MushafCanvas canvas;

    public RegistrationForm(MushafCanvas canvas) {
        super("Registration");
        this.canvas = canvas;
        
        try {
            this.setCommandListener(this);
            this.addCommand(new Command("Register",Command.OK,1));
            this.addCommand(new Command("Try", Command.OK, 2));
            serialField.setLabel("Serial Number");
            this.append(serialField);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable d) {
        if (command.getLabel().equals("Try")) {
            canvas.display.setCurrent(canvas);
            return;
        }
        if (command.getLabel().equals("Register")) {
            Alert alert = new Alert("Registration", "Thank you for registering", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            
            if(verifySerial(serialField.getString().toUpperCase(),
                        PageReader.getSerialKey())) {
                // Storage failures are ignored; registration is still marked and confirmed.
                try {            
                    RecordStore recordStore = RecordStore.openRecordStore("rgstr", true);
            
                    // An empty store gets the serial added as record 1; otherwise record 1 is
                    // overwritten.
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(serialField.getString().getBytes(), 0, serialField.getString().getBytes().length);
                    }
                    else {
                        recordStore.setRecord(1, serialField.getString().getBytes(), 0, serialField.getString().getBytes().length);
                    }
            
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
                Quran.instance.registered = true;
                canvas.display.setCurrent(alert, canvas);
            }
            else {
                alert.setString("Invalid serial number");
                canvas.display.setCurrent(alert, this);
            }
        }
    }


    /**
     * The key, minus its first two characters, yields three base-36 numbers from 4-character
     * groups, whose decimal digits are joined. Each pair of adjacent digits, read as decimal and
     * added to an offset from the serial, picks a character from a bundled resource, whose code is
     * appended in decimal. That text is cut into 6-digit groups, each rewritten in base 36, and
     * the joined result must equal the serial after its first two characters.
     */
    private static boolean verifySerial(String serial, String key) {
        if (key == null) return false;
        // Serials shorter than 6 characters are rejected before any parsing.
        if (serial.length() < 6) return false;
        key = key.substring(2);
        int sn1 = Integer.parseInt(key.substring(0, 4), 36);
        int sn2 = Integer.parseInt(key.substring(4, 8), 36);
        int sn3 = Integer.parseInt(key.substring(8, 12), 36);
        key = "" + sn1 + sn2 + sn3;
        char[] array = key.toCharArray();
        String result = "";
        InputStream in = Quran.instance.getClass().getResourceAsStream(Integer.toString(523508, 34) + "/" + Integer.toString(24973577, 34));
        StringBuffer buffer = new StringBuffer();
        try {
        	String serialKey = "";
            int c;
            while ((c = in.read()) != -1 )  buffer.append((char) c);
            in.close();
            // The first two serial characters, read in base 36, give the offset; e.g. a serial
            // starting with 0A gives 10, so the digit pair 12 selects character 22.
            int index = Integer.parseInt(serial.substring(0, 2), 36);

            for (int i = 0; i < array.length - 1; i++) {
                int charIndex = index + Integer.parseInt("" + array[i] + "" + array[i + 1]);
                serialKey += (int) buffer.charAt(charIndex);
            }

            // Digits beyond the last full group of six are dropped.
            int count = serialKey.length() / 6;
            for (int i = 0; i < count; i++) {
                result += Integer.toString(Integer.parseInt(serialKey.substring(i * 6, i * 6 + 6)), 36);
            }
            if (serial.substring(2, serial.length()).equals(result.toUpperCase())) return true;
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
