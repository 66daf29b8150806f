package IxreNor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/**
 * Defines a singleton sound player that can activate certain elements from
 * a set of sounds inside of a PAK file. The player is initialized with the
 * sounds it will be using, by calling the static loadClips() method.
 */
public final class SoundPlayer implements SoundListener
{
    /**
     * Only one clip plays at a time through this field.
     */
    private static Sound player;
    private static byte[][] clips;
    private static SoundPlayer listener;

    public void soundStateChanged(Sound sound, int event)
    {
        switch (event)
        {
            case 1:
            { // sound stopped: end the sound clip
                // Releasing on stop frees the Sound that stopped, and the null makes stopClip do
                // nothing afterwards unless a newer clip has taken the field.
                sound.release();
                if (player == sound) player = null;
                break;
            }
        }
    }

    public static void loadClips(int chunk)
    {
        listener = new SoundPlayer();
        PakReader reader  = PakReader.open(chunk);
        // Chunk layout: an int length, an int clip count, then each clip as an int length followed
        // by its bytes.
        reader.readInt(); // throw away length
        int  i;
        clips = new byte[reader.readInt()][0];
        for (i = 0; i < clips.length; i++)
        {
            int len = reader.readInt();
            clips[i] = new byte[len];
            for (int j = 0; j < clips[i].length; j++)
            {
                clips[i][j] = reader.readByte();
            }
        }
    }

    public static void playClip(int index)
    {
        // loadClips must run first, and index must be within the loaded clips.
        player = new Sound(clips[index], 1);
        player.setSoundListener(listener);
        player.play(1);
    }

    public static void stopClip()
    {
        if (player != null)
        { 
            player.stop();
        }
    }
}
