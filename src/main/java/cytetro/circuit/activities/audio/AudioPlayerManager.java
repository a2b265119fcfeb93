/*
 * Plays one sound at a time from a path or URL with a MediaPlayer. It tracks Stop, Play and Pause
 * in state and reports each change to the public listener. play releases any previous player
 * without an end call, then prepares the new one synchronously and starts it. pause and resume act
 * only from their matching state. A manual stop, the natural end of the sound and a player error
 * all release the player and set state back to Stop.
 */
package cytetro.circuit.activities.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Lit un son (fichier ou URL) avec un MediaPlayer et prévient son listener.
 */
public class AudioPlayerManager {

    private static final String TAG = "AudioPlayerManager";

    public enum AUDIO_STATE {Stop, Play, Pause}

    public AudioPlayerListener listener;

    private MediaPlayer mediaPlayer;
    private String localisation;
    private AUDIO_STATE state = AUDIO_STATE.Stop;

    /**
     * The activity is not kept, and nothing in the manager uses it.
     */
    public AudioPlayerManager(Activity activity) {
    }

    public AUDIO_STATE getState() {
        return state;
    }

    /**
     * Lance la lecture de local, à la place du son en cours.
     * @return false si le son ne peut pas être ouvert
     */
    public boolean play(final String local) {
        // The current sound is dropped first. A replaced sound therefore gets no onAudioEnd call,
        // and state stays Stop if opening the new one fails.
        liberer();
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(local);
            // prepare blocks until the source is ready, so for a URL the reads happen on the
            // calling thread.
            mp.prepare();
        } catch (Exception e) {
            Log.e(TAG, "Impossible d'ouvrir " + local, e);
            mp.release();
            return false;
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                stop();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener and onAudioEnd.
                liberer();
                if (listener != null) listener.onError(player, what, extra, local);
                return true;
            }
        });
        mediaPlayer = mp;
        localisation = local;
        mp.start();
        state = AUDIO_STATE.Play;
        if (listener != null) listener.onAudioStart(mp, local);
        return true;
    }

    public void pause() {
        if (state == AUDIO_STATE.Play) {
            mediaPlayer.pause();
            state = AUDIO_STATE.Pause;
            if (listener != null) listener.onAudioPause(localisation);
        }
    }

    /**
     * Reprend la lecture, seulement depuis la pause.
     */
    public void resume() {
        if (state == AUDIO_STATE.Pause) {
            mediaPlayer.start();
            state = AUDIO_STATE.Play;
            if (listener != null) listener.onAudioResume(localisation);
        }
    }

    public void stop() {
        // The player is kept in a local because liberer nulls the field. The listener still
        // receives it, though it is already released.
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            mp.stop();
            liberer();
            if (listener != null) listener.onAudioEnd(mp, localisation);
        }
    }

    private void liberer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = AUDIO_STATE.Stop;
    }
}
