import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    // set when a new frame has to be painted
    public static boolean musicEnabled = true;
    private static long elapsedTime;
    public static boolean noVibration = false;
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    private static Player player = null;
    private static boolean flags[] = new boolean[5];
    public static int keysPressed;
    public static int keysPending;
    public static int keysHeld;
    public static char pressed[];
    public static GameEngine softKeyImages[] = new GameEngine[3];
    private static int rightSoftPriority;
    public static int softKeyHeight = 0;
    public static int pressedFlags;
    public static int releasedFlags;
    public static int lastKeyMask = -1;
    public static int mapType;
    public static byte[] layerCounts;
    public static boolean isBusy = false;
    public static int depth = 0;
    public static boolean depthChanged = false;

    private static final int FRAME_TIME          = 128;
    private static final int FRAME_MARGIN        = 10;
    private static final String RMS_SHARED_ALL = "superbat.1p";
    private static final int MIDI_FORMAT   = 0x0b000000;
    private static final int HEADERED_FMT  = 0x0a000000;
    private static final int RAW_FORMAT    = 0x06000000;
    private static final int CUSTOM_MASK   = 0x1f000000;
    private static final int MUSIC_LOOP = -1;
    private static final int VIBRATION_TIME_DIVISOR = 1;
    private static final String MIME_MIDI = "audio/midi";
    private static final String MIME_MP3 = "audio/mpeg";
    private static final String MIME_WAV = "audio/x-wav";
    private static final int STRING_TABLE = 2;
    public static final int INDEX_MASK = 0x7fff;
    private static final int MERGED_MASK = 0x00ff0000;
    private static final int RESOURCE_TYPE = 0x1f000000;

    private static int randomBetween(int min, int max) {
        return randomIntRange(min, max);
    }

    public static GameView createCanvas() {
        canvas = new GameView();
        display = Display.getDisplay(game);
        canvasVariance
                = Integer.parseInt(game.getPropertyOrDefault("Glu-Canvas-Variance", "0"));
        updateCanvasSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    private static void loadDemoTexts() {
        // Demo texts are loaded only when demo mode survived the checks in readAppProperties.
        if(canSelect) {
            continueLabel = getString(570360396);
            helpText = getString(570360397);
            aboutText = getString(570360398);
            restartLabel = getString(570360399);
            continueText = getString(570360400);
            currentLabel = getString(570360401);
        }
    }

    private static void readAppProperties() {
        statusText = game.getPropertyOrDefault("MIDlet-Version", "0.0.0");
        // Left and right softkey codes default to -6 and -7. A non-numeric property throws
        // NumberFormatException here.
        enemyCount = Integer.parseInt(
                game.getPropertyOrDefault("Glu-Left-Key-Code", String.valueOf( -6)));
        itemTop = Integer.parseInt(
                game.getPropertyOrDefault("Glu-Right-Key-Code", String.valueOf( -7)));
        backKeyCode = Integer.parseInt(game.getPropertyOrDefault(
                "Glu-Back-Key-Code", String.valueOf( -200)));
        initControls(parseBoolean(game.getPropertyOrDefault(
                "Glu-Softkey-Reverse", null)));
        canSelect = parseBoolean(game.getPropertyOrDefault("Glu-Demo-Enabled", null));
        if(canSelect) {
            demoUrl = game.getPropertyOrDefault("Glu-Demo-URL", null);
            barThickness
                    = Integer.parseInt(game.getPropertyOrDefault("Glu-Demo-Play-Limit", "0"));
            demoTimeLimit
                    = Integer.parseInt(game.getPropertyOrDefault("Glu-Demo-Time-Limit", "0"));
            callCount
                    = Integer.parseInt(game.getPropertyOrDefault("Glu-Demo-Game-Limit", "0"));
            // Demo mode needs a URL and at least one nonzero limit; otherwise it is switched off.
            if (demoUrl == null || demoUrl.length() < 1
                    || (barThickness == 0 && demoTimeLimit == 0 && callCount == 0)) {
                canSelect = false;
            }
        }
        ignoreNotify = parseBoolean(game.getPropertyOrDefault("Glu-Ignore-Notify", null));
        audioFlag = game.getPropertyOrDefault("Glu-Upsell-Enabled", "false");
        hintText = game.getPropertyOrDefault("Glu-Upsell-URL", null);
        // Upsell is forced off without a URL.
        if (hintText == null || hintText.length() < 1) {
            audioFlag = "false";
        }
        noVibration = parseBoolean(game.getPropertyOrDefault("Glu-No-Vibration", null));
        hideSubtitle = parseBoolean(game.getPropertyOrDefault("Glu-No-Settings", null));
        dirty2 = parseBoolean(game.getPropertyOrDefault("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(game.getPropertyOrDefault("Glu-Cheats-Enable", null));
        compactMode = parseBoolean(game.getPropertyOrDefault("Glu-Test-Localisation", null));
        busyCount = Integer.parseInt(
                game.getPropertyOrDefault("Glu-Idle-Threshold", "0"));
        selectLanguage(game.getPropertyOrDefault("Glu-Locale", null));
    }

    private static void loadSettings() {
        boolean gotSettings = false;
        if(hasRecordStore(0)==true) {
            try {
                // Record layout: boolean, boolean, byte, byte, matching saveSettings. A read
                // failure deletes the store so the next start uses defaults, then aborts startup.
                byte abyte0[] = readRecord(0,1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                vibrateOn = datainputstream.readBoolean();
                depthChanged = datainputstream.readBoolean();
                depth = datainputstream.readByte();
                depthSpeed = datainputstream.readByte();
                gotSettings = true;
            }
            catch(IOException ioexception) {
                deleteRecordStore(0);
                throw new RuntimeException("Control:  Could not load settings");
            }
        }
        // Without saved settings, vibration starts off.
        if(!gotSettings) {
            vibrateOn = false;
        }
        if(canSelect) {
            // remaining demo plays are kept in record store 2
            if(hasRecordStore(2) == true) {
                byte abyte1[] = readRecord(2, 1);
                animPhase = abyte1[0];
            } else {
                animPhase = barThickness;
            }
            if(barThickness > 0) {
                animPhase--;
                writeRecord(2, 1, new byte[] {
                        (byte)animPhase
                });
            }
        }
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(512);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(vibrateOn);
            dataoutputstream.writeBoolean(depthChanged);
            dataoutputstream.writeByte(depth);
            dataoutputstream.writeByte(depthSpeed);
            // pad the record to a fixed size
            for(int i = 512 - bytearrayoutputstream.size(); i-- > 0;) {
                bytearrayoutputstream.write(0);
            }
            bytearrayoutputstream.close();
            writeRecord(0, 1, bytearrayoutputstream.toByteArray());
        }
        catch(IOException ioexception) {}
    }

    private static void updateCanvasSize(int newWidth, int newHeight) {
        // The configured variance is added to every reported height.
        newHeight += canvasVariance;
        // The back buffer is only replaced when the canvas grows or none exists yet. Shrinking
        // keeps the larger buffer, which still covers the screen.
        if(dirty2 && (newHeight > screenHeight || newWidth > screenWidth || backBuffer == null)) {
            backBuffer = null;
            backBuffer = Image.createImage(newWidth, newHeight);
        }
        screenWidth = newWidth;
        screenHeight = newHeight;
        if(mapType > 0) {
            setViewport(screenWidth, screenHeight);
        }
    }

    private static void startGameThread() {
        lastFrameTime = System.currentTimeMillis();
        // Starting value for frameDelta, which the loop falls back to if the first gap exceeds a
        // second. A thread is only created when none is running.
        frameDelta = 1000L;
        if(gameThread == null) {
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public static void runGameLoop() {
        Thread currentThread = Thread.currentThread();
        synchronized(canvas) {
            // wait until a previous loop has finished
            while(loopOwner != null)  {
                if(gameThread != currentThread) return;
                sleep(50L);
            }
            loopOwner = currentThread;
        }
        // The loop ends once gameThread is cleared or replaced, by a full pause, the exit step, or
        // any exception.
        while(gameThread == loopOwner)  {
            try {
                long loopTime = System.currentTimeMillis();
                long frameTime;
                // Spins until at least FRAME_MARGIN (10) ms have passed since the last frame, so
                // frameTime is never below 10.
                do
                {
                    if((frameTime = loopTime - lastFrameTime) >= FRAME_MARGIN)
                        break;
                    loopTime = System.currentTimeMillis();
                } while(true);
                lastFrameTime = loopTime;
                // A gap longer than the idle threshold pauses the game, for example after the
                // device suspended the thread. A threshold of 0 disables this.
                if(busyCount > 0 && frameTime > busyCount) {
                    pauseGame(false);
                }
                // Gaps over a second reuse the previous delta, so a long stall does not produce
                // one huge update step.
                if(frameTime > 1000L) {
                    frameTime = frameDelta;
                }
                frameDelta = frameTime;
                if(paused2 || dirty) {
                    sleep(50L);
                } else {
                    synchronized(game) {
                        // Presses collected since the last update become this update's input, and
                        // collection restarts at zero. keysPressed is cleared again after the update,
                        // so each press is seen by exactly one update.
                        keysPressed = keysPending;
                        keysPending = 0;
                        updateState((int)frameDelta);
                    }
                    // fadeSteps reaching 39 ends the application. The exit URL, if set, is opened
                    // first.
                    if(fadeSteps == 39) {
                        gameThread = null;
                        if(exitUrl != null) {
                            GameView.openPlatformUrl(game, exitUrl);
                            exitUrl = null;
                            game.notifyDestroyed();
                        } else {
                            stopSound2();
                            game.notifyDestroyed();
                        }
                    }
                }
                keysPressed = 0;
                if(!paused2) {
                    musicEnabled = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                long sleepTime = 100L;
                if(dialogState == 0)
                {
                    // Aims at one frame per FRAME_TIME (128) ms. An update taking 40 ms sleeps 88
                    // ms; one over 128 ms does not sleep. While a dialog is up, the sleep is a
                    // fixed 100 ms.
                    sleepTime = Math.max(FRAME_TIME - frameDelta, 0L);
                }
                elapsedTime += frameDelta;
                if(sleepTime > 0L) {
                    sleep(sleepTime);
                }
            } catch (Exception ex) {
                gameThread = null;
            }
        }
        loopOwner = null;
    }

    public static void renderFrame(Graphics g) {
        // Paints only after the loop requested a frame, and clears the request afterwards.
        // Repeated paint calls between updates do nothing.
        if(!musicEnabled) {
            return;
        }
        try {
            Graphics g2;
            if(dirty2 && backBuffer != null) {
                g2 = backBuffer.getGraphics();
            } else {
                g2 = g;
            }
            synchronized(game) {
                paintState(g2);
                drawOverlay(g2);
            }
            if(dirty2 && backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }
            musicEnabled = false;
        }
        catch(Exception ex) {
            gameThread = null;
        }
    }

    private static void setSuspended(boolean flag) {
        dirty = flag;
    }

    public static void pauseGame(boolean fullStop) {
        stopSound2();
        if(!paused2) {
            // Only a full stop ends the loop thread and marks the game paused. Otherwise the loop
            // keeps running with cleared keys.
            if(fullStop) {
                gameThread = null;
                paused2 = true;
                isLoaded = true;
            }
            clearKeys();
            isBusy = true;
        }
    }

    public static void resumeGame() {
        if(paused2) {
            paused2 = false;
            isLoaded = false;
            startGameThread();
            System.currentTimeMillis();
        }
    }

    private static void startWorker(int index, Object arg[])
    {
        // Both shared values are written before start(), so the new thread sees them. A later call
        // overwrites them for every worker.
        frameCounter = index;
        workerArgs = arg;
        workerThreads[index] = new Thread(game);
        workerThreads[index].start();
    }

    private static void load(int index) {
        if(index == 0) {
            return;
        }
        if (loadedPlayers == null) {
            loadedPlayers = new Hashtable();
        }
        Integer Index = new Integer(index);
        if(loadedPlayers.get(Index) == null) {
            Player audioPlayer = createPlayer(index);
            loadedPlayers.put(Index, audioPlayer);
            evictString(index);
        }
    }

    private static Player createPlayer(int index) {
        Player audioPlayer = null;
        String mime = MIME_WAV;
        // The top bits of the id choose the format: MIDI, MP3, or WAV for anything else. Returns
        // null if the player cannot be created.
        int type = index & CUSTOM_MASK;
        if (type == MIDI_FORMAT) {
            mime = MIME_MIDI;
        } else if (type == HEADERED_FMT) {
            mime = MIME_MP3;
        }
        try {
            audioPlayer = Manager.createPlayer(openStream(index), mime);
        } catch (Exception ex) {
        }
        return audioPlayer;
    }

    private static void playSoundIfEnabled(int index,boolean loop)
    {
        if (soundOn) {
            if (index != 0) {
                startSound(index,loop);
            }
        }
    }

    private static void startSound(int index, boolean loop)
    {
        if (soundOn) {
            if (index != 0) {
                // Only one player is tracked, so starting a sound stops the previous one first. A
                // cached player is reused; otherwise a new one is created and not cached.
                stopSound2();
                Player audioPlayer = null;
                if (loadedPlayers != null) {
                    Integer Index = new Integer(index);
                    audioPlayer = (Player) loadedPlayers.get(Index);
                }
                if (audioPlayer == null) {
                    audioPlayer = createPlayer(index);
                }
                player = audioPlayer;
                try {
                    if (loop) {
                        // A loop count of -1 repeats until stopped.
                        audioPlayer.setLoopCount(MUSIC_LOOP);
                    }
                    audioPlayer.start();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void stopSound2() {
        Player audioPlayer = player;
        if (audioPlayer == null) {
            return;
        }
        try
        {
            audioPlayer.stop();
            // Deallocating leaves a cached player in the table; it is acquired again on its next
            // start.
            audioPlayer.deallocate();
        }
        catch (Exception ex)
        {
        }
        player = null;
    }

    private static void vibrate(int ms) {
        // Vibration follows the saved setting.
        if (!vibrateOn) {
            return;
        }
        display.vibrate(ms / VIBRATION_TIME_DIVISOR);
    }

    private static void releasePlayer(int index) {
        if (index == 0 || loadedPlayers == null) {
            return;
        }
        Integer Index = new Integer(index);
        // Removes the player from the cache and closes it; later plays create a new one.
        Player audioPlayer = (Player) loadedPlayers.remove(Index);
        if (audioPlayer != null) {
            audioPlayer.close();
        }
    }

    private static byte[] readBytes(DataInputStream inputstream, int length) throws IOException {
        byte abyte0[] = new byte[length];
        inputstream.readFully(abyte0);
        return abyte0;
    }

    private static byte[] mergeBytes(byte first[], byte second[]) {
        // With no second part, the first array is returned unchanged.
        if (second == null) return first;
        return mergeBytes2(first, second);
    }

    public static byte[] getResourceBytes(int resourceId) {
        // a merged resource is built from two entries of the index table
        if((resourceId & RESOURCE_TYPE) == RAW_FORMAT) {
            int index = resourceId & INDEX_MASK;
            int mode = resourceId & MERGED_MASK;
            if (mode == 0) {
                return getMergedResource(resourceIds[index],
                        resourceIds[index + STRING_TABLE]);
            }
        }
        return loadData(resourceId);
    }

    private static byte[] getMergedResource(int first, int second) {
        return mergeBytes(getResourceBytes(first), loadData(second));
    }

    // integer square root by Newton's iteration
    private static int fastSqrt(int i) {
        // Negative input gives 65535 instead of a root.
        if(i < 0) {
            return 65535;
        }
        if(i == 0) {
            return 0;
        }
        i <<= 2;
        int x = 0;
        int k = i;
        do
        {
            // Newton step on 4*i. The halving at the end turns sqrt(4*i) back into sqrt(i),
            // rounded down. Example i=10: 40 → 20 → 11 → 7 → 6 → 6, giving 6 >>> 1 = 3.
            int i1 = (k + i / k) / 2;
            if(k <= i1) {
                return i1 >>> 1;
            }
            k = i1;
        } while(true);
    }

    private static int randomIntRange(int a, int b) {
        // Result lies in [a, b-1]. b must be greater than a, since b == a divides by zero.
        return a + Math.abs(random.nextInt()) % (b - a);
    }

    /**
     * values must be sorted ascending by (value & mask); min is the value looked for. A negative
     * mask compares whole values, and a negative key searches up to the last index. Returns the
     * matching index or -1.
     */
    public static int binarySearch(int values[], int min, int mask, int key) {
        if(mask < 0) {
            mask = -1;
        }
        if(key < 0) {
            key = values.length - 1;
        }
        int start = 0;
        min &= mask;
        do {
            if(start > key) {
                break;
            }
            int mid = start + key >> 1;
            int k1 = values[mid] & mask;
            if(min < k1) {
                key = mid - 1;
                continue;
            }
            if(min > k1) {
                start = mid + 1;
                continue;
            }
            return mid;
        } while(true);
        return -1;
    }

    public static void sleep(long millis) {
        try {
            // An interrupt is ignored, so the sleep may end early.
            Thread.sleep(millis);
        }
        catch(InterruptedException interruptedexception) { }
    }

//Private RMS data//////////////////////////////////////////////////////////////
    private static String recordStoreName(int num) {
        // Example: store 2 is named "superbat.1p_2".
        return new StringBuffer().append(String.valueOf(RMS_SHARED_ALL)).append("_").append(String.valueOf(num)).toString();
    }

    private static void deleteRecordStore(int num) {
        try
        {
            RecordStore.deleteRecordStore(recordStoreName(num));
        }
        catch(Exception exception) { }
    }

    private static boolean hasRecordStore(int num) {
        RecordStore recordstore = null;
        boolean flag = false;
        int numRecords = 0;
        try {
            // Opens without creating, so a missing store counts as absent. A store with no records
            // also counts as absent.
            recordstore = RecordStore.openRecordStore(recordStoreName(num), false);
            numRecords = recordstore.getNumRecords();
        } catch(Exception ex) {
        }
        closeStore(recordstore);
        if(numRecords != 0) {
            flag = true;
        }
        return flag;
    }

    private static byte[] readRecord(int num, int recordID) {
        RecordStore recordstore = null;
        byte storeResult[] = null;
        try
        {
            recordstore = RecordStore.openRecordStore(recordStoreName(num), false);
            // Returns null if the store or record is missing.
            storeResult = recordstore.getRecord(recordID);
        }
        catch(Exception exception) { }
        closeStore(recordstore);
        return storeResult;
    }

    private static boolean writeRecord(int num, int recordID, byte aobject[]) {
        boolean success = false;
        RecordStore recordstore = null;
        String RSString;
        RSString = recordStoreName(num);

        try {
            // first, make sure record store exists
            try {
                recordstore = RecordStore.openRecordStore(RSString, false);
            }
            catch (Exception error){
                closeStore(null);

                //open record store, creating if necessary
                //
                recordstore = RecordStore.openRecordStore(RSString, true);

            }

            /*
            overwrite the record, or add it if it doesn't exist yet
             */
            recordstore.setRecord(recordID, aobject, 0, aobject.length);
            success = true;
        }
        catch(InvalidRecordIDException error) {
            try {
                // The record id did not exist yet. On a fresh store addRecord gives id 1, the id
                // the callers use.
                recordstore.addRecord(aobject, 0, aobject.length);
                success = true;
            } catch (Exception error2) {}
        }
        catch(Exception error) {}

        closeStore(recordstore);

        return success;
    }

    private static void closeStore(RecordStore recordstore) {
        if(recordstore != null) {
            try {
                recordstore.closeRecordStore();
            }
            catch (Exception error) {}
        }
    }

    private static String formatString(String s, String args[]) {
        for(int i = 0; i < args.length; i++) {
            // Replaces %0s, %1s, … with the matching argument. Example: "%0s has %1s" with
            // {"A","3"} gives "A has 3".
            s = replaceAll(s, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }

        // Any plain "%s" left over becomes "s".
        s = replaceAll(s, "%s", "s");
        return s;
    }

    private static String replaceAll(String original, String remove, String replace) {
        // A null replacement removes the matched text. The search restarts from the beginning
        // after each replacement.
        if(replace == null) {
            replace = "";
        }
        for(int index = 0; (index = original.indexOf(remove)) != -1; original = new StringBuffer().append(original.substring(0, index)).append(replace).append(original.substring(index + remove.length())).toString());
        return original;
    }

    private static String[] toStringArray(Vector vector) {
        String strings[] = new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }

    private static boolean parseBoolean(String s) {
        // Only "true" or "1" count as true; null and anything else are false.
        if(!"true".equals(s) && !"1".equals(s)) {
            return false;
        }
        return true;
    }

    private static boolean isTimerActive(int i) {
        return flags[i];
    }

    /**
     * A period of 0 makes this a one-shot timer. Slots run 0 to 4.
     */
    private static void startTimer(int i, int j) {
        keyStates[i] = 0;
        timerCounts[i] = j;
        flags[i] = true;
    }

    private static void startRepeatingTimer(int i, int j) {
        startTimer(i, j);
        keyStates[i] = j;
    }

    /**
     * Returns true once per expiry. A repeating timer adds its period to the overshoot, so no time
     * is lost. Example: period 100, 30 left, step 50 → -20 → 80 left. A one-shot timer turns
     * itself off.
     */
    private static boolean updateTimer(int i, int j) {
        boolean flag = false;
        if(flags[i]) {
            timerCounts[i] -= j;
            if(timerCounts[i] <= 0) {
                if(keyStates[i] > 0)
                    timerCounts[i] += keyStates[i];
                else
                    flags[i] = false;
                flag = true;
            }
        }
        return flag;
    }

    private static void fillScreen(Graphics g, int i) {
        g.setColor(i);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void initControls(boolean byte0) {
        softkeysReversed = byte0;
        if(softkeysReversed) {
            leftSoftPriority = 2;
            rightSoftPriority = 1;
        } else {
            leftSoftPriority = 1;
            rightSoftPriority = 2;
        }
        softKeyImages[0] = new GameEngine(loadData(33555063));
        softKeyImages[1] = new GameEngine(loadData(33555059));
        softKeyImages[2] = new GameEngine(loadData(33555064));
        pressed = "OK".toCharArray();
        new Command("+", 1, leftSoftPriority);
        new Command("-", 1, rightSoftPriority);
    }

    public static void onKeyEvent(int keyCode, boolean pressed)
    {
        int keyMask = mapKeyToFlag(keyCode);
        if (pressed)
        {
            // Only presses are blocked while input is locked; a release still clears the held
            // bits.
            if (inputLocked) return;

            // Softkeys and the back key return before the double-tap tracking, so they never
            // update lastKeyMask or lastKeyTime. Both the code and its negation match, so either
            // sign reported for a softkey works.
            if (keyCode == enemyCount || keyCode == -enemyCount)
            {
                // Reversed softkeys swap the two bits. The back key below always gives 0x200000
                // whatever the setting.
                if (softkeysReversed) {
                    pressedFlags |= 0x200000;
                    markMask(2097152);
                    markPressed(2097152);
                    return;
                }
                pressedFlags |= 0x400000;
                markMask(4194304);
                markPressed(4194304);
                return;
            }
            else if (keyCode == itemTop || keyCode == -itemTop)
            {
                if (softkeysReversed) {
                    pressedFlags |= 0x400000;
                    markMask(4194304);
                    markPressed(4194304);
                    return;
                }
                pressedFlags |= 0x200000;
                markMask(2097152);
                markPressed(2097152);
                return;
            }
            else if (keyCode == backKeyCode)
            {
                pressedFlags |= 0x200000;
                markMask(2097152);
                markPressed(2097152);
                return;
            }

            // Ignore a key that is still held
            if((keysHeld & keyMask) != 0)
            {
                // A repeat of a key that is still held clears the last-key record. The next real
                // press then cannot be taken as a double tap.
                lastKeyMask = 0;
                return;
            }

            // Save this key code
            pressedFlags |= keyMask;
            long keyTime = System.currentTimeMillis();

            // If we've got a previous keyCode and
            // it matches the current and the key was pressed within the threshold time
            // then we're doubling up pressing
            if (keyMask == lastKeyMask && lastKeyTime != -1L && keyTime - lastKeyTime <= 450L)
            {
                if ((lastKeyMask & 0x100) != 0) pressedFlags |= 0x2000000;
                else if ((lastKeyMask & 0x80) != 0) pressedFlags |= 0x4000000;
                else if ((lastKeyMask & 0x40) != 0) pressedFlags |= 0x8000000;
                else if ((lastKeyMask & 0x20) != 0) pressedFlags |= 0x10000000;
            }

            markMask(keyMask);
            markPressed(keyMask);

            // Keep track of the key pressed most recently, and the time
            lastKeyMask = keyMask;
            lastKeyTime = keyTime;
        }
        else
        {
            releasedFlags |= keyMask;
            // Any release clears every held bit, not only the released key's.
            clearMask();
        }
    }

    private static int mapKeyToFlag(final int i) {
        switch (i) {
            case 42:
                return 512;
            case 48:
                return 1048576;
            case 49:
                return 524288;
            // Some digit keys also carry a game-action bit. 262400 = 262144 + 256 (the UP mask
            // below), 65600 = 65536 + 64 (LEFT), 16416 = 16384 + 32 (RIGHT), 4224 = 4096 + 128
            // (DOWN), and 16810000 = 16777216 + 32768 + 16, which shares 16777216 + 16 with FIRE.
            case 50:
                return 262400;
            case 51:
                return 131072;
            case 52:
                return 65600;
            case 53:
                return 16810000;
            case 54:
                return 16416;
            case 55:
                return 8192;
            case 56:
                return 4224;
            case 57:
                return 2048;
            case 35:
                return 1024;
        }
        // Keys not listed above fall back to their MIDP game action. An exception from
        // getGameAction leaves the action at 0, which maps to no bit.
        int gameAction = 0;
        try {
            gameAction = ((Canvas) canvas).getGameAction(i);
        } catch (Exception ex) {
        }
        switch (gameAction) {
            case 8:
                return 16777232;
            case 5:
                return 32;
            case 2:
                return 64;
            case 6:
                return 128;
            case 1:
                return 256;
            case 9:
                return 8;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 1;
        }
        return 0;
    }

    private static boolean isKeyHeld(int keyMask) {
        // True only if every bit of keyMask is held in this update's input.
        if ((keysPressed & keyMask) == keyMask)
            return true;
        return false;
    }

    private static void markPressed(int mask) {
        keysPending |= mask;
    }

    private static void markMask(int mask) {
        keysHeld |= mask;
    }

    private static void clearMask() {
        keysHeld = 0;
    }

    private static void clearKeys() {
        keysPressed = 0;
        keysHeld = 0;
    }

    public static void applySoftkey(Command command) {
        if (command == null || inputLocked) return;

        // Softkey commands are told apart only by priority, which follows the reverse setting.
        // 20971520 = 0x1000000 | 0x400000 and 10485760 = 0x800000 | 0x200000.
        int priority = command.getPriority();
        if (priority == leftSoftPriority) {
            markPressed(20971520);
        } else if (priority == rightSoftPriority) {
            markPressed(10485760);
        }
    }

    private static void updateSelection() {
        softKeyHeight = softKeyImages[0].packedHeight();
    }

    /**
     * The left action is set only when exactly one of bits 1 and 4 is set; both or neither give
     * -1. Bits 2 and 8 work the same way for the right action.
     */
    private static void updateSoftkeys(int choice) {
        switch(choice & 5) {
            case 1: // '\001'
                leftSoftAction = 0;
                break;

            case 4: // '\004'
                leftSoftAction = 0;
                break;

            default:
                leftSoftAction = -1;
                break;
        }
        switch(choice & 0xa) {
            case 2: // '\002'
                rightSoftAction = 1;
                break;

            case 8: // '\b'
                rightSoftAction = 1;
                break;

            default:
                rightSoftAction = -1;
                break;
        }
        updateSelection();
    }

    // Left for the issue "Boot to the main menu".
    private static void updateState(int delta) { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static void paintState(Graphics g) { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static void changeState(int state) { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static void pushState() { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static boolean isPaused() { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static void showLoading(boolean done) { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static void activate() { throw new UnsupportedOperationException("Boot to the main menu"); }
    public static void prepareExit() { throw new UnsupportedOperationException("Boot to the main menu"); }
    public static void startGame() { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static void queueFlag(int flag) { throw new UnsupportedOperationException("Boot to the main menu"); }
    private static void applySettings(boolean start) { throw new UnsupportedOperationException("Boot to the main menu"); }

    // Left for the issue "Play a level".
    private static void applyPendingFlags(int held) { throw new UnsupportedOperationException("Play a level"); }
    private static void processKeys(int pressed) { throw new UnsupportedOperationException("Play a level"); }
    private static void setPendingState(int slotId) { throw new UnsupportedOperationException("Play a level"); }
    private static void setSlotState(int state) { throw new UnsupportedOperationException("Play a level"); }
    private static void setTarget(int target) { throw new UnsupportedOperationException("Play a level"); }
}
