/*
 * Shows a bordered message box on a full-screen canvas. show stores the geometry, command labels
 * and colours in static fields before a dialog is built. The constructor takes a state from
 * packState, and loadText expands the resource named by its high word into display lines, filling
 * fields with segments of the stored message. paint draws the visible lines, soft key labels and a
 * blinking scroll hint; keyPressed scrolls or picks a command. commandAction records the result
 * and requests screen 3. release clears the static setup, so show must run again before the next
 * dialog.
 */
package IxreNor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shows some message.
 */
public final class TextDialog extends BaseCanvas implements CommandListener {
    /**
     * Display lines built by loadText; paint draws those from scrollTop to lastVisible.
     */
    private String[] lines;
    /**
     * 1 after the positive command, 2 after the negative one, -1 otherwise; read through
     * getResult.
     */
    private int result;
    private int action;
    private int scrollTop;
    private int lastVisible;
    private int linesPerPage;
    /**
     * Position in text where writeLine takes its next CR-terminated segment.
     */
    private int readPos;
    private String text;
    /**
     * Expanded output of loadText, split into lines at byte 13 and then dropped.
     */
    private byte[] buffer;
    /**
     * True when the command pair is attached to the canvas; paint and keyPressed then skip their
     * own soft key labels and handling.
     */
    private boolean softKeysOwned;
    private int blinkCounter;

    private static int left, top;
    private static int width, height;
    private static boolean hasCommands;
    private static String message;
    private static Command positiveCommand, negativeCommand;
    private static int borderColor, fillColor, textColor;

	/**
	 * Copies the bytes from start up to, but not including, the next byte 13; for "ab", CR, "c"
	 * read from 0 it returns "ab".
	 */
	private byte[] readLine(byte[] buf, int start) {
        int symbolAmount = 0;
        int length = buf.length;
        
        for (int i = 0; i < length && buf[start + i] != 13; i++) {
            symbolAmount++;
        }
        
        byte[] uncompressed = new byte[symbolAmount];
        
        for (int i = 0; i < symbolAmount; i++) {
            uncompressed[i] = buf[start + i];
        }
        
        return uncompressed;
    }

    /**
     * Writes one field of len bytes at outOfs, built from the next message segment and the fill
     * byte op, and returns how far the output offset should advance.
     */
    private int writeLine(byte op, int len, int mode, int adr, int outOfs) {
        String ucfText = new String(readLine(text.getBytes(), readPos));
        int symbolAmount = ucfText.length();
        // Skipping the CR as well means each call consumes the next segment, so fields are filled
        // in the order they occur in the resource.
        readPos += symbolAmount + 1;
        
        byte[] uncompressed = ucfText.getBytes();
        int retval;
        int nill = len - symbolAmount;
        
        // An exact fit or mode 'l' writes the text left-aligned and returns only its length: for
        // "Bob" in a field of 8 it returns 3, so later output overwrites the trailing fill.
        if (len == symbolAmount || mode == 'l') {
            retval = len;
            mode = 'L';
            if (symbolAmount <= len) {
                retval = symbolAmount;
            }
        } else {
            retval = len;
        }
        
        // Text longer than the field is cut to len bytes with no padding.
        if (nill < 0) {
            symbolAmount = len;
            nill = 0;
        }
        
        /*
         * fill byte '0' forces right alignment
         */
        if (op == 48) {
            mode = 'R';
        }
        
        // 'C' splits the padding and puts the smaller half first; 'L' puts none first; any other
        // mode, including 'R', puts all of it first. For example, "Bob" in 8 with 'C' becomes 2
        // fill bytes, the text, then 3 fill bytes.
        switch (mode) {
            case 'C':
                nill /= 2;
                break;
            case 'L':
                nill = 0;
                break;
            default:
            	break;
        }
        
        /* leading fill, text, trailing fill up to the field length */
        int i;
        for (i = 0; i < nill; i++) {
            buffer[i + outOfs] = op;
        }
        
        int k;
        for (k = 0; k < symbolAmount; k++) {
            buffer[k + i + outOfs] = uncompressed[k];
        }
        
        for (int j = k + i; j < len; j++) {
            buffer[j + outOfs] = op;
        }
        
        return retval;
    }
    
    /**
     * Expands resource id into lines: the header gives the size, line count and buffer length;
     * then literal bytes are copied and marked fields are replaced with message segments.
     */
    private void loadText(int id, String text) {
        int readSizeInc = 0;
        int line = 0;
        int offset = 0;
        readPos = 0;
        this.text = text;

        PakReader is = PakReader.open(id);
        
        // The 4 subtracted covers size bytes already counted; the line count is one byte, the
        // buffer length is two bytes high first, and one more header byte is skipped.
        int readSize = is.readInt() - 4;
        int numLines = is.readByte() & 0xff;
        int buflen = (is.readByte() & 0xff) << 8;
        buflen |= is.readByte() & 0xff;
        is.readByte();
        buffer = new byte[buflen];
        
        for (; readSizeInc < readSize; readSizeInc++) {
            byte symbOp = (byte) (is.readByte() & 0xff);

            // 0xFF reads back as -1 after the byte cast and marks a control sequence; any other
            // byte is literal text.
            if (symbOp != -1) {
                buffer[offset++] = symbOp;
            } else {
                symbOp = (byte) (is.readByte() & 0xff);

                if (symbOp == 'I') {
                    /* Skipped data */
                    is.readByte();
                    is.readByte();
                    is.readByte();
                    is.readByte();
                    // Marker, code and four skipped bytes are six bytes; the loop adds one, so
                    // five are added here. A field adds three for the same reason.
                    readSizeInc += 5;
                } else {
                    /* Line field: fill byte, field length, alignment */
                    int len = is.readByte() & 0xff;
                    int mode = is.readByte() & 0xff;
                    
                    offset += writeLine(symbOp, len, mode, line, offset);
                    readSizeInc += 3;
                    line++;
                }
            }
        }
        
        int d = 0;
        offset = 0;
        lines = new String[numLines];
        
	    // Each stored line ends at byte 13, so the next one starts one byte after its text.
	    for (d = 0; d < numLines; d++) {
	        lines[d] = new String(readLine(buffer, offset));
	        offset += lines[d].length() + 1;
	    }
	    
	    this.text = null;
	    buffer = null;
    }

    /**
     * st carries the message resource id in its high word, so it must come from packState after
     * show has stored the message. result stays -1 until a command is chosen.
     */
    public TextDialog(int st) {
        setState(st);
        this.loadText(getHighWord(), message);
        this.result = -1;
        this.action = 0;
        scrollTop = lastVisible = linesPerPage = 0;
        
        if (this.getClass().toString()
            .equals("javax.microedition.lcdui.Canvas"))
        {
            addCommand(TextDialog.positiveCommand);
            addCommand(TextDialog.negativeCommand);
            this.setCommandListener(this);
            this.softKeysOwned = true;
        }
    }
    
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == positiveCommand)
        {
        	result = 1;
        }
        else if (cmd == negativeCommand)
        {
        	result = 2;
        }
        else
        {
        	result = -1;
        }
        GameTopLevel.requestScreen(3);
    }
    
    protected void paint(Graphics g) {
        if (!loading) {
            g.setColor(0, 0, 0);
            g.fillRect(TextDialog.left, TextDialog.top, this.getWidth(),
                this.getHeight());
        
            // Lines per page is computed once from the box height, using charHeight + 1 per line:
            // height 60 and charHeight 8 give 57 / 9 = 6.
            if (linesPerPage == 0) {
                int lineHeight = GameTopLevel.getCharHeight() + 1;
                int y = height - 3;
                linesPerPage = y / lineHeight;
            }
        
            lastVisible = scrollTop + linesPerPage;
        
            // Clamping to the last index keeps the inclusive draw loop inside lines.
            if (lastVisible >= lines.length) {
                lastVisible = lines.length - 1;
            }
        
            g.fillRect(TextDialog.left, TextDialog.top, TextDialog.width,
                TextDialog.height);
            g.setColor(181, 33, 0);
            g.drawRect(TextDialog.left + 1, TextDialog.top + 1,
                TextDialog.width - 2, TextDialog.height - 2);
        
            // Each line is centred by halving the free width: width 100, charWidth 6 and 10
            // characters give (98 - 60) >> 1 = 19, drawn at left + 20.
            for (int i = scrollTop; i <= lastVisible; i++) {
                int x = TextDialog.left
                        + 1
                        + (TextDialog.width - 2 - GameTopLevel.getCharWidth()
                                * lines[i].length() >> 1);
                int y = TextDialog.top + 3 + (i - scrollTop)
                        * GameTopLevel.getCharHeight();
                Gfx.drawText(g, lines[i], x, y, Graphics.LEFT
                        | Graphics.TOP, null);
            }
            blinkCounter++;
        
            /* soft key labels and scroll indicator */
            if (!softKeysOwned && hasCommands) {
                int x = 0;
                int y = this.getHeight() - 10;
                Gfx.drawText(g, positiveCommand.getLabel(), x, y,
                Graphics.TOP | Graphics.LEFT, null);
                Gfx.drawText(g, negativeCommand.getLabel(), this.getWidth()
                    - GameTopLevel.getCharWidth() * negativeCommand.getLabel().length(), y,
                    Graphics.TOP | Graphics.LEFT, null);
        
                // The hint blinks on even paints and appears only while lines remain below the
                // last visible one.
                if (lastVisible != lines.length - 1 && (blinkCounter & 1) == 0) {
                    Gfx.drawText(g, "\u00f3", this.getWidth()
                            - GameTopLevel.getCharWidth() >> 1, y,
                            Graphics.TOP | Graphics.LEFT, null);
                }
            }
        } else {
            super.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (!loading) {
            if (!softKeysOwned) {
                // Without platform commands, the left soft key selects the positive command and
                // select or the right soft key selects the negative one.
                if (keyCode == -6) {
                    commandAction(positiveCommand, this);
                    return;
                } else if (keyCode == -5 ||
                           keyCode == -7) {
                    commandAction(negativeCommand, this);
                    return;
                }
            }

            action = super.getGameAction(keyCode);

            switch (action) {
                case FullCanvas.UP:
                    if (scrollTop > 0) scrollTop--;
                    break;
                case FullCanvas.DOWN:
                    // Scrolling stops once the last line is visible: with 10 lines and 6 per page,
                    // scrollTop stops at 3, giving lastVisible 9.
                    if (scrollTop + linesPerPage + 1 < lines.length)  {
                        scrollTop++;
                    }
                    break;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        action = 0;
    }

    public void update() {
    }

    public int getResult() {
        return result;
    }

    /**
     * @see BaseCanvas#release()
     */
    public void release() {
        // The static setup is shared by all dialogs and is cleared here, so a new dialog needs a
        // fresh call to show.
        TextDialog.left = 
        TextDialog.top =
        TextDialog.width =
        TextDialog.height =
        TextDialog.borderColor =
        TextDialog.fillColor =
        TextDialog.textColor =  0;
    	
    	TextDialog.hasCommands = false;
    	TextDialog.message = null;
    	
    	releaseAll(lines);
    	this.lines = null;
    	TextDialog.positiveCommand =
    	TextDialog.negativeCommand = null;
    }
    
    /**
     * Sets startup message parameters.
     * @param left
     * @param top
     * @param width
     * @param height
     * @param message
     * @param hasCommands
     * @param commands null, positive and negative strings
     * @param colors null, border, fill and text colors
     */
    public static void show(int left, int top, int width, int height,
        String message, boolean hasCommands, String[] commands, int[] colors) {

        TextDialog.left = left;
        TextDialog.top = top;
        TextDialog.width = width;
        TextDialog.height = height;
        TextDialog.hasCommands = hasCommands;
        
        if (TextDialog.hasCommands) {
        	// Ten pixels are kept for the soft key row that paint draws at getHeight() - 10.
        	TextDialog.height -= 10;
        }
        
        TextDialog.message = message;
        
        // Both commands exist in every case, so commandAction always has objects to compare
        // against; without two labels they are blank.
        if (hasCommands) {
            if (commands != null && commands.length == 2) {
                TextDialog.negativeCommand = new Command(commands[1],
                        Command.BACK, 1);
                TextDialog.positiveCommand = new Command(commands[0],
                        Command.OK, 1);
            } else {
                TextDialog.negativeCommand = new Command("", Command.BACK, 1);
                TextDialog.positiveCommand = new Command("", Command.OK, 1);
            }
        } else {
            TextDialog.negativeCommand = new Command("", Command.BACK, 1);
            TextDialog.positiveCommand = new Command("", Command.OK, 1);
        }
        
        
        TextDialog.borderColor = 0xffffff;
        TextDialog.fillColor = 0x000000;
        TextDialog.textColor = 0x000000;
        
        // Colours apply only when exactly three are given, and each is masked to 24-bit RGB.
        if (colors != null && colors.length == 3) {
        	TextDialog.borderColor = colors[0] & 0x00FFFFFF;
        	TextDialog.fillColor = colors[1] & 0x00FFFFFF;
        	TextDialog.textColor = colors[2] & 0x00FFFFFF;
        }
    }

    /**
     * Prepares state value with the message id in the high word.
     * @param id message resource id
     * @return state value
     */
    public static int packState(int id) {
    	int result = 3;
        // The low word is 3 and the high word is the id: id 5 packs to 0x00050003, which
        // getHighWord turns back into 5.
        return (result & 0x0000FFFF) | (id << 16 & 0xFFFF0000);
    }
}
