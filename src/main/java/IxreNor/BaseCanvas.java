package IxreNor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Ancestor canvas.
 */
public abstract class BaseCanvas extends FullCanvas {
    
    /**
     * Indicates that the canvas shows the loading message.
     */
    public static volatile boolean loading;
    
    /**
     * Shared by every canvas. It holds two 16-bit words, and the high one is read back by
     * getHighWord and toHighWord.
     */
    private static volatile int state;

    /**
     * Paints loading message in the top left corner of canvas.
     */
    protected void paint(Graphics gr) {
        if (loading) {
        	// Clears the whole canvas first so the message is not drawn over the previous screen's
        	// content.
        	Gfx.fillWhiteRect(gr, 0, 0, getWidth(), getHeight());
            Gfx.drawText(gr, "Loading...", 0, 0, Graphics.TOP
            | Graphics.LEFT, null);
        }
    }

    /**
     * Sets current state of canvas.
     * @param state
     */
    public static void setState(int state) {
        BaseCanvas.state = state;
    }

    /**
     * Gets high word of current state.
     * @return high word of state.
     */
    protected int getHighWord() {
        int result = state;
        result >>= 16;
        // The mask undoes the sign extension from the arithmetic shift, so the result is always
        // 0..65535. For example, 0x000C0003 gives 12 and 0xFFFF0003 gives 65535, not -1.
        return result & 0x0000FFFF;
    }

    /**
     * Sets all items of the array to null.
     * Release is called if object in array is derivative of this class.
     * @param objects array
     */
    protected void releaseAll(Object[] objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                // Nested canvases free their own resources before their slot is cleared, and other
                // objects are only dropped. A null array does nothing.
                if (objects[i] instanceof BaseCanvas) {
                    ((BaseCanvas) objects[i]).release();
                }
                objects[i] = null;
            }
        }
    }

    /**
     * Releases all allocated resources.
     * Should set to null all instance object's fields
     * including object array's elements.
     */
    public abstract void release();

    /**
     * @return state of canvas
     */
    public static int getState() {
        return state;
    }

    /**
     * Extracts high word from the given state value.
     * @param value state value
     * @return high word
     */
    protected static int toHighWord(int value) {
        int result = value;
        result >>= 16;
        return result & 0x0000FFFF;
    }

    /**
     * Updates the canvas.
     */
    public abstract void update();

    /**
     * Maps key codes to game actions for S40 MIDP1 devices.
     * @param code key code to convert.
     * @return game action code for the given key code, or the code itself
     * if it is not mapped.
     */
    public int getGameAction(int code) {
        int result;
        
        /*
         * Plain Canvas check; getClass().toString() is prefixed with "class ".
    	 */
    	if (this.getClass().toString().equals("javax.microedition.lcdui.Canvas")) {
    		return getGameAction(code);
    	}
        
        // Arrow codes -1..-4 and keypad digits 2, 8, 4 and 6 give the same directions, and 5 gives
        // fire.
        switch (code) {
            case -1 :
            case '2' :
                result = FullCanvas.UP;
                break;
            case -2 :
            case '8' :
                result = FullCanvas.DOWN;
                break;
            case -3 :
            case '4' :
                result = FullCanvas.LEFT;
                break;
            case -4 :
            case '6' :
                result = FullCanvas.RIGHT;
                break;
            case '5' :
                result = FullCanvas.FIRE;
                break;
            // 256 and 257 lie above the standard game action constants, so a soft key cannot be
            // taken for a direction or fire.
            case -5 :
            case -7 :
                // select / right soft key
                result = 257;
                break;
            case -6 :
                // left soft key
                result = 256;
                break;
            // Unmapped codes come back unchanged, so callers must not assume the result is a game
            // action.
            default:
                result = code;
        }
        
        return result;
    }
}
