/*
 * Plays one bundled barcode sound through a static SoundPool. init must run before
 * playBarCodeSound, because play uses the pool and sound id that init assigns.
 */
package com.gardeza.countit.managers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

import com.gardeza.inventory.R;

public class AudioManager {

    private static SoundPool soundPool;
    private static int soundId;

    public static void playBarCodeSound() {
        // Arguments are full left and right volume, priority 1, no looping (0) and normal playback
        // rate (1).
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public static void init(Context context) {
        // SoundPool.Builder and AudioAttributes only exist from Lollipop on, so older devices use
        // the legacy constructor on the music stream. Both paths allow one stream at a time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(1, android.media.AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(attrs)
                    .build();
        }
        // load returns an id at once while the sound decodes in the background.
        soundId = soundPool.load(context, R.raw.barcode, 1);
    }
}
