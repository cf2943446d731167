import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * LogoSplash shows the logo image centered, then closes the MIDlet.
 */
public final class LogoSplash extends Canvas implements Runnable {

    private MIDlet midlet;                               // registro a la midlet
    private Image   logo;                                // logo
    private long    delay;                               // retardo del thread
    private int     logoX, logoY;                        // posicion del logo
    
    /**
     *  Constructor shows logo small splash screen, with duration of
     *  time provided.
     * @param midlet MIDLET that is to show splash screen, used for destroy notification.
     * @param dx display area width; used to center image horizontally
     * @param dy  display area height; used to center image vertically
     * @param time Display duration in milliseconds
     */
    public LogoSplash(MIDlet midlet, int dx, int dy, int time){
        try{
            logo = Image.createImage("/res/logo0.png");
        }catch(IOException ie){
            ie.printStackTrace();
        }
        // Halving gives the centre, e.g. 176 becomes 88; HCENTER|VCENTER then puts the logo's
        // centre on the screen's centre.
        logoX = dx>>1;
        logoY = dy>>1;
        this.midlet = midlet;
        // Must be non-negative, as Thread.sleep rejects negative delays with an exception.
        delay  = time;
        (new Thread(this)).start();
    }
    
    protected final void paint(Graphics g){
        g.drawImage(logo, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    public final void run(){
        while(true){
            try{
                Thread.sleep(delay);
            }catch(InterruptedException ie){
                ie.printStackTrace();
            }
            midlet.notifyDestroyed();
        }
    }
}
