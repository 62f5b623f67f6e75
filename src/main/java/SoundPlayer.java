/*
 * Plays short sounds one at a time on a background thread, choosing between requests by priority.
 * load opens the resource stream and reads its header. loadSound then copies one sound's bytes,
 * sized from that header, into a shared in-memory stream. play only records a pending index and
 * its priority. The loop in run, started by startThread, stops the live Player and then creates,
 * realizes and starts a new one for that index. shutdown closes every player and ends the loop,
 * while release drops the stream and header.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    public InputStream soundStream;
    /**
     * Static, so every instance shares it; index 0..20 matches the players slots and the header's
     * 8-byte entries.
     */
    public static ByteArrayInputStream sounds[] = new ByteArrayInputStream[21];
    public Player players[] = null;
    public byte header[];
    public boolean enabled;
    /**
     * currentIndex is the sound whose Player may be live, or -1; pendingSound is written by play
     * and consumed by run, -1 meaning no request.
     */
    public volatile int currentIndex = -1, pendingSound = -1;
    /**
     * MIN_VALUE stands for nothing playing, so any request outranks it.
     */
    public int currentPriority = Integer.MIN_VALUE;
    public volatile boolean stopped;
    public Thread thread;
    public static long lastStartTime = 0;

    public final void load() {
        shutdown();
        if (players == null) {
            try {
                if (soundStream != null) {
                    soundStream.close();
                }
                // The stream stays open after load, because loadSound reads sound bodies one after
                // another from its current position.
                soundStream = getClass().getResourceAsStream("/snd.f");
                soundStream.skip(1);
                header = new byte[0xA8];
                // The header starts after one leading byte, and 0xA8 bytes hold 21 entries of 8
                // bytes each.
                new DataInputStream(soundStream).readFully(header);
                // Because shutdown sets players to null first, every call to load reopens the
                // stream and rereads the header.
                players = new Player[21];
            } catch (Exception ex) {
            }
        }
    }

    public final void loadSound(int sound) {
        try {
            // The length comes from offset sound*8+4 of the header, so sound 3 uses offset 28;
            // data is read sequentially, so sounds must be loaded in stored order.
            byte buf[] = new byte[GameCanvas2.readShort(header, sound * 8 + 4)];
            new DataInputStream(soundStream).readFully(buf);
            sounds[sound] = new ByteArrayInputStream(buf);
            System.gc();
        } catch (Exception ex) {
        }
    }

    public final void release() {
        try {
            stopCurrent();
            currentIndex = -1;
            currentPriority = Integer.MIN_VALUE;
            soundStream.close();
            soundStream = null;
            header = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    public final void shutdown() {
        if (players != null) {
            stopCurrent();
            for (int i = 0; i < 21; i++) {
                try {
                    if (players[i] != null) {
                        players[i].close();
                        players[i] = null;
                    }
                } catch (Exception ex) {
                }
            }
            players = null;
        }
        // Set even when players is already null, so the run loop exits in every case.
        stopped = true;
    }

    /**
     * Indices 0..20 give MIDI, so every slot that can be loaded is played as MIDI.
     */
    private static String mimeType(int sound) {
        switch (sound) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return "audio/midi";
            default:
                return "audio/x-wav";
        }
    }

    /**
     * A higher value wins; any index outside 0..20 gets 0.
     */
    private static int priorityOf(int sound) {
        switch (sound) {
            case 0:
                return 20;
            case 1:
                return 30;
            case 2:
                return 30;
            case 3:
                return 20;
            case 4:
                return 30;
            case 5:
                return 10;
            case 6:
                return 10;
            case 7:
                return 20;
            case 8:
                return 20;
            case 9:
                return 20;
            case 10:
                return 10;
            case 11:
                return 20;
            case 12:
                return 20;
            case 13:
                return 20;
            case 14:
                return 10;
            case 15:
                return 30;
            case 16:
                return 30;
            case 17:
                return 30;
            case 18:
                return 30;
            case 19:
                return 30;
            case 20:
                return 30;
            default:
                return 0;
        }
    }

    /**
     * Clears currentPriority whenever nothing is playing, so a finished sound no longer blocks
     * lower-priority requests.
     */
    public final boolean isPlaying() {
        if (currentIndex == -1) {
            currentPriority = Integer.MIN_VALUE;
            return false;
        }
        if (players[currentIndex] == null) {
            currentPriority = Integer.MIN_VALUE;
            return false;
        }
        if (Player.STARTED != players[currentIndex].getState()) {
            currentPriority = Integer.MIN_VALUE;
            return false;
        }
        return true;
    }

    public final void play(int sound) {
        if (!enabled) {
            return;
        } else {
            int priority = priorityOf(sound);

            // A request is dropped only if a louder-ranked sound is playing, or on a tie when the
            // request is sound 10 or 2; with sound 5 (10) playing, sound 0 (20) replaces it, sound
            // 14 (10) restarts over it, and sound 10 (10) is ignored.
            if (isPlaying() && (currentPriority > priority || currentPriority == priority && (sound == 10 || sound == 2))) {
                return;
            }
            // A second play before run picks this up overwrites it, so only the latest request is
            // played.
            pendingSound = sound;
            currentPriority = priority;
            return;
        }
    }

    public final void stopCurrent() {
        try {
            if (currentIndex == -1) {
                return;//не создан вообще
            }
            if (players[currentIndex] == null) {
                return;
            }
            int state = players[currentIndex].getState();
            // 400 and 300 are the values of Player.STARTED and Player.PREFETCHED; state is read
            // once, so a started player is only stopped, and close frees it either way.
            if (400 == state) //воспроизводится
            {
                players[currentIndex].stop();
            }
            if (300 == state) //выделены ресурсы
            {
                players[currentIndex].deallocate();
            }
            players[currentIndex].close();
            players[currentIndex] = null;
            System.out.println("STOP: " + currentIndex);
            currentIndex = -1;
        } catch (Exception ex) {
        }
    }

    public final void run() {
        // Polls with yield rather than blocking, so a new request starts on the next pass.
        while (!stopped) {
            try {
                if (pendingSound != -1) {
                    stopCurrent();
                    currentIndex = pendingSound;
                    pendingSound = -1;
                    // The stream is rewound so the same bytes can be replayed; an index never
                    // loaded is null and throws here.
                    sounds[currentIndex].reset();
                    players[currentIndex] = Manager.createPlayer(sounds[currentIndex], mimeType(currentIndex));
                    players[currentIndex].realize();
                    players[currentIndex].start();
                    lastStartTime = System.currentTimeMillis();
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
                stopCurrent();
                currentPriority = Integer.MIN_VALUE;
                currentIndex = -1;
            }
        }
    }

    public final void startThread() {
        stopped = false;
        thread = new Thread(this);
        // 1 equals Thread.MIN_PRIORITY, which keeps the polling loop behind other threads.
        thread.setPriority(1);
        thread.start();
    }
}
