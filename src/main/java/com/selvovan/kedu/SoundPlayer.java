/*
 * Keeps one static SoundPool, shared process-wide, that loads two raw sounds under keys 1 and 2,
 * and offers a helper that shows an alert dialog. loadSounds must run before the pool is used.
 * release frees the pool and sets it to null, so sounds must be loaded again afterwards.
 */
package com.selvovan.kedu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {

    private static SoundPool soundPool = null;
    /**
     * Maps keys 1 and 2 to the sound IDs that SoundPool.load returned.
     */
    private static HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();

    public static void release() {
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
    }

    @SuppressWarnings("deprecation")
    public static void showAlertDialog(
            Activity activity,
            int title, String message,
            int icon,
            final DialogInterface.OnClickListener onPositiveClickedHandler) {
        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setIcon(icon);
            alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // The positive button appears only when a handler is given; the close button just
            // dismisses.
            if (onPositiveClickedHandler != null) {
                alert.setPositiveButton(R.string.ok, onPositiveClickedHandler);
            }

            alert.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("deprecation")
    public static void loadSounds(Context context) {
        // Allows up to 10 streams at once on the music stream; each call builds a new pool and
        // replaces the map entries.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundIds.put(1, soundPool.load(context, R.raw.barcodebeep, 1));
        soundIds.put(2, soundPool.load(context, R.raw.serror, 1));
    }
}
