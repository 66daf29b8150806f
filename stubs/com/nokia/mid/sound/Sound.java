/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is not
 * rebuilt, so a clip sounds nothing. It keeps its state (0 playing, 1 stopped, 3 released) and
 * reports each change to its listener.
 */
package com.nokia.mid.sound;

public class Sound
{
    private SoundListener listener;
    private int           state = 1;

    public Sound(byte[] data, int type)
    {   }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    private void setState(int state)
    {
        this.state = state;
        if (listener != null) listener.soundStateChanged(this, state);
    }

    public void play(int loop)
    {
        setState(0);
    }

    public void stop()
    {
        if (state == 0) setState(1);
    }

    public void release()
    {
        state = 3;
    }
}
