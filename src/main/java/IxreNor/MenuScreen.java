package IxreNor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Defines an option menu screen. This screen can be used to bring up an "About"
 * screen, or to display a list of text options whose events are handled by the
 * parent object.
 *
 */
public final class MenuScreen extends BaseCanvas implements CommandListener
{
    /**
     * Items, ids, size, colors, commands and result are static. setup configures the next
     * MenuScreen, and release clears them for all.
     */
    private static String[] _items;
    private static int[]    _itemIds;
    private static Command  _closeCommand, _selectCommand, _optionCommand;
    private        Command  _leftCommand, _rightCommand;
    private        boolean  _viewMenu, _viewInfo;
    private        int      _keyCode;

    private        String   _menuTitle = "Menu";
    private        int      _menuX, _menuY;
    private static int      _menuWidth, _menuHeight;
    private static int      _borderColor, _highlightColor, _accentColor;

    private        int      _listOffset, _listBottom, _numRows, _row;
    private        Command  _viewCommand;

    private        boolean  _useMidpCanvas;
    private        boolean  _visible;

    private static int      _result;

    /**
     * Instantiates the MenuScreen object.
     */
    public MenuScreen(int event)
    {
        BaseCanvas.setState(event);

        // Centers the box: with a 96-pixel canvas and an 80-pixel menu, _menuX is 8.
        _menuX     = (getWidth() - _menuWidth) >> 1;
        _menuY     = (getHeight()- (_menuHeight-2)) >> 1;
        _keyCode   =  0;

        _listOffset    = 0;
        _listBottom     = 0;
        _numRows   = 0;

        _viewInfo  =  false; // whether to show server credits upon creation
        _viewMenu   =  false; // whether to show menu upon creation

        // create the view command
        _viewCommand = new Command(" ", Command.OK, 1);

        if (this.getClass().toString().equals("javax.microedition.lcdui.Canvas"))
        // use normal canvas interface
        {
            addCommand(_closeCommand);
            addCommand(_viewCommand);
            setCommandListener(this);
            _useMidpCanvas     = true;
        }
        else
        // don't use regular canvas interface (emulate softkeys using appropriate in-game buttons)
        {
            // set up softkey commands
            _leftCommand  = _closeCommand;
            // Without the MIDP command interface, the left soft key closes and the right one shows
            // credits. setup must have created these commands first.
            _rightCommand = _viewCommand;
            _useMidpCanvas     = false;
        }

        _visible = false;
        // A new menu discards any result not yet consumed.
        _result  = -1;
    }

    /**
     * Updates any screen elements before the screen is drawn. For this object, it is a no-op.
     */
    public void update()
    {   }

    /**
     * Draws the current menu cursor (selection bar).
     * @param  g               The Graphics object to be used for drawing the cursor.
     */
    private void drawCursor(Graphics g)
    {
        int drawPos  = (_row - _listOffset);
        // + and - bind tighter than >>, so this centers the bar. For a 4-character item in an
        // 80-pixel menu, w is 29 and x is _menuX + 24, while the text starts at _menuX + 28.
        int x        = _menuX + (_menuWidth - 2 - ((GameTopLevel.getCharWidth() * _items[_row].length()) + 5) >> 1);
        // The bar starts one pixel above its text row, and rows are 9 pixels apart.
        int y        = _menuY +  4 - 1  +  drawPos * (GameTopLevel.getCharHeight() + 1);
        int w        = (GameTopLevel.getCharWidth() * _items[_row].length()) + 5;
        int h        = (GameTopLevel.getCharHeight() + 1);
        
        g.fillRect(x, y, w, h);
    }

    /** Updates this object's view.
     * @param  g               The Graphics object drawing is to be done on.
     */
    protected void paint(final Graphics g)
    {
        if (!BaseCanvas.loading)
        {
            if (_numRows == 0)
            {
                // Computed on the first non-loading paint: a 50-pixel menu gives (50 - 10) / 9 = 4
                // rows.
                _numRows = (_menuHeight - 10) / (GameTopLevel.getCharHeight() + 1);
                _row     = 0;
            }

            // Keys are ignored until drawSplash reports the screen as visible.
            _visible   = SudokuScreen.drawSplash(g, _viewMenu | _viewInfo);

            if (_viewMenu == true)
            {
                // calculate the item being displayed at the bottom of the list
                _listBottom = _listOffset + _numRows;
                // Items from _listOffset through _listBottom inclusive are drawn, with _listBottom
                // clamped to the last item.
                if (_listBottom >= _items.length)
                               _listBottom  = _items.length - 1;

                // set viewable window size
                g.fillRect(_menuX, _menuY, _menuWidth, _menuHeight);


                g.setColor(_highlightColor);
                // draw menu cursor (selection bar)
                drawCursor(g);

                // draw dialog options
                for (int i = _listOffset; i <= _listBottom; i++)
                {
                    int x  = _menuX  + 1 + (_menuWidth - 2 - (GameTopLevel.getCharWidth() * _items[i].length()) >> 1);
                    int y  = _menuY  + 4 + (i - _listOffset) * (GameTopLevel.getCharHeight() + 1);

                    Gfx.drawText(g, _items[i], x, y, Graphics.LEFT | Graphics.TOP, null);
                }
            }

            if (_viewInfo == true)
            // the credits "dialog" box is visible
            {
                // set viewable window color
                g.setColor(0, 0, 0);
                g.fillRect(_menuX, _menuY, _menuWidth, _menuHeight);

                // set viewable window color
                g.setColor(_borderColor);
                g.drawRect(_menuX +  1, _menuY + 1, _menuWidth - 2, _menuHeight - 2);

                // draw text - the text is formatted to the size of the box
                String text = GameTopLevel.getInstance().version;
                Gfx.drawText(g, text,
                                _menuX  + 1 + (_menuWidth - 2 - (GameTopLevel.getCharWidth() * text.length()) >> 1),
                                _menuY  + 4 + 0 * (GameTopLevel.getCharHeight() + 1)   , Graphics.TOP | Graphics.LEFT, null);

                text        = GameTopLevel.getInstance().operator;
                Gfx.drawText(g, text,
                                _menuX  + 1 + (_menuWidth - 2 - (GameTopLevel.getCharWidth() * text.length()) >> 1),
                                _menuY  + 4 + 1 * (GameTopLevel.getCharHeight() + 1)  , Graphics.TOP | Graphics.LEFT, null);
                text = GameTopLevel.getInstance().language;
                Gfx.drawText(g, text,
                                _menuX  + 1 + (_menuWidth - 2 - (GameTopLevel.getCharWidth() * text.length()) >> 1),
                                _menuY  + 4 + 2 * (GameTopLevel.getCharHeight() + 1)  , Graphics.TOP | Graphics.LEFT, null);
            }

            if ((_useMidpCanvas == false) && (_visible == true))
            // draw soft key labels, but only if this is not a Nokia MIDP Canvas
            {
                // fill soft key area with a black box, then show the label
                int menuTop    = 0;
                int softKeyPos = getHeight() - 12;

                g.setColor(0, 0, 0);

                // When the left label equals the menu title, only the left quarter of the strip is
                // cleared; otherwise the whole bottom strip from 12 pixels above the edge is
                // cleared.
                if (_menuTitle.equals(_leftCommand.getLabel())) g.fillRect(menuTop, softKeyPos, getWidth() / 4, getHeight());
                else                                              g.fillRect(menuTop, softKeyPos, getWidth(), getHeight());

                Gfx.drawText(g, _leftCommand.getLabel(), menuTop, softKeyPos, Graphics.TOP | Graphics.LEFT, null);
                // Right-aligns the label at 6 pixels per character.
                Gfx.drawText(g, _rightCommand.getLabel(), getWidth() - (GameTopLevel.getCharWidth() * _rightCommand.getLabel().length()), softKeyPos, Graphics.TOP | Graphics.LEFT, null);
            }
        }
        else
        // generic Canvas painting while loading
        {
            super.paint(g);
        }
    }

    /**
     * Called when the user selects a command.
     * @param  cmd             The command that was selected.
     * @param  screen          The Displayable to which the command was issued.
     */
    public void commandAction(Command cmd, Displayable screen)
    {
        //select from Options menu
        if (cmd.getCommandType() == Command.BACK)
        {
            // The close and option commands are both BACK type, so either one toggles the menu.
            _viewMenu = !_viewMenu;

            if (_viewMenu == true)
            // show menu command set
            {
                _viewInfo = false;

                if (_useMidpCanvas == true)
                {
                    removeCommand(_closeCommand);
                    removeCommand(_viewCommand);
                    addCommand(_optionCommand);
                    addCommand(_selectCommand);
                }
                else
                // show menu command set
                {
                    // set up softkey commands
                    _leftCommand  = _selectCommand;
                    _rightCommand = _optionCommand;
                }
            }
            else
            // hide menu
            {
                if (_useMidpCanvas == true)
                // hide menu command set
                {
                    // set up canvas commands
                    removeCommand(_optionCommand);
                    removeCommand(_selectCommand);
                    addCommand(_closeCommand);
                    addCommand(_viewCommand);
                }
                else
                // hide menu command set
                {
                    // set up softkey commands
                    _leftCommand  = _closeCommand;
                    _rightCommand = _viewCommand;
                }
            }
        }
        else
        // choose an option
        {
            if (_viewMenu == true)
            {
                // revert back to regular game commands
                if (_useMidpCanvas == true)
                {
                    removeCommand(_optionCommand);
                    removeCommand(_selectCommand);
                }

                // item in list was selected
                _result = _itemIds[_row];

                // report event to the "parent" TopLevel object
                GameTopLevel.requestScreen(2);
            }
            else
            // show server credits box
            {
                // With the menu hidden, OK toggles the version, operator and language box.
                _viewInfo = !_viewInfo;
            }
        }
    }

    /**
     * Called when the user presses a key. Soft keys are handled here when no command
     * interface is used; otherwise the key moves the menu selection.
     * @param   keycode        The value of the keyboard key that was pressed.
     */
    protected void keyPressed(int keycode)
    {
        if (!_visible)      return;

        if (_useMidpCanvas == false)
        // handle keyboard differently for regular canvas class
        {
            // -6 fires the left command; -5 and -7 fire the right one.
            if      (keycode == -6)     { commandAction(_leftCommand,  this); return; }
            else if (keycode == -5 || keycode == -7)
                                                      { commandAction(_rightCommand, this); return; }
        }

        if (_viewMenu == true)
        // move the menu selection
        {
            _keyCode = super.getGameAction(keycode);

            switch(_keyCode)
            {
                case Canvas.UP:
                {
                    // When both can move, offset and row change together, so the cursor keeps its
                    // screen row while the list scrolls.
                    if (_listOffset > 0)  _listOffset--;
                    if (_row        > 0)  _row--;
                    break;
                }
                case Canvas.DOWN:
                {
                    if ((_listOffset + _numRows + 1) < _items.length) _listOffset++;
                    // _row stays within 0 to _items.length - 1.
                    if (( _row + 1)  < _items.length)  _row++;
                    break;
                }
            }
        }
    }

    /**
     * Called when the user releases a key.
     * @param   keycode        The value of the keyboard key that was released.
     */
    protected void keyReleased(int keycode)
    {
        if (_viewMenu == true) _keyCode = 0;
    }

    /**
     * Called whenever this object is to be released by the Java garbage collector. It deallocates
     * all resources associated with this object, including the application data strings.
     */
    public void release()
    {
        // reset the splash screen
        SudokuScreen.resetSplash();

        // release any resources allocated by BaseCanvas class
        releaseAll(_items);

        // setup must be called again before the next MenuScreen. The static result is kept for
        // GameTopLevel to consume.
        _items        = null;
        _itemIds      = null;
        _menuWidth   =  0;
        _menuHeight   =  0;
        _borderColor    =  0;
        _highlightColor = 0;
        _accentColor    = 0;
    }



    // Any method hereafter can be invoked publicly
    // ============================================
    /**
     * Returns the result attained after this menu has completed (e.g. upon selection
     * of a menu item) and clears it.
     */
    public static int consumeResult()
    {
        // -1 means no selection.
        int result = _result;
        _result    = -1;

        return (result);
    }

    /**
     * Returns the result attained after this menu has completed, without clearing it.
     */
    public static int getResult()
    {
        return (_result);
    }

    /**
     * Initializes user menu options. This method should be called prior to instantiating a
     * MenuScreen object.
     * @param closeCommand     The string to be displayed for the CLOSE command.
     * @param selectCommand    The string to be displayed for the SELECT command.
     * @param optionCommand    The string to be displayed for the OPTION command.
     * @param items            An array of strings containing the options to display.
     * @param itemIds          An array of ints containing the event IDs associated with each of the menu
     *                         items.
     * @param menuWidth        The width of the menu, in pixels.
     * @param menuHeight       The height of the menu, in pixels.
     * @param colors           An array of three colors to be used as Menu attributes.
     *                         May be null if no color override is desired.
     *                         Colors use 24-bit RGB format, such as 0xRRGGBB (0x0000FF is blue).
     * @param backImg          An image for the menu; not used by this method.
     */
    public static void setup(String closeCommand, String selectCommand, String optionCommand,
                             String[] items, int[] itemIds,
                             int menuWidth, int menuHeight,
                             int[] colors, Image backImg)
    {
        // store all menu option strings
        _menuWidth   = menuWidth;
        // 13 pixels are reserved, and 10 more for a full-height menu: 65 gives 42.
        _menuHeight   = menuHeight - 13;

        if (menuHeight >= GameTopLevel.screenHeight) _menuHeight -= 10;

        _itemIds = itemIds;  _items = items;

        _borderColor    = 0xB52100;     // red
        _highlightColor = 0xB52100;     // red
        _accentColor    = 0xB52100;     // red

        // Colors are masked to 24 bits. Unless exactly three are given, all three stay red.
        if (colors != null && colors.length == 3)
        // if specified, set menu box colors
        {
            _borderColor    = colors[0] & 0x00FFFFFF;
            _highlightColor = colors[1] & 0x00FFFFFF;
            _accentColor    = colors[2] & 0x00FFFFFF;
        }

        // set up the commands
        _closeCommand    = new Command(closeCommand,  Command.BACK,  1);
        // The command types drive commandAction: close and option are BACK, select is OK.
        _selectCommand   = new Command(selectCommand, Command.OK,  1);
        _optionCommand   = new Command(optionCommand, Command.BACK,    1);
    }
}
