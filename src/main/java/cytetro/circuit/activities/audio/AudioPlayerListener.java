/*
 * Callbacks that AudioPlayerManager makes about the sound it plays: start, end, error, pause and
 * resume. Each one carries the location string that was passed to play.
 */
package cytetro.circuit.activities.audio;

import android.media.MediaPlayer;

/**
 * Interface pour suivre la lecture d'un son par AudioPlayerManager.
 */
public interface AudioPlayerListener {

    /**
     * Lorsque la lecture commence.
     */
    void onAudioStart(MediaPlayer mp, String localisation);

    /**
     * Lorsque la lecture se termine, à la fin du son ou par un arrêt.
     */
    void onAudioEnd(MediaPlayer mp, String localisation);

    /**
     * Lorsque le lecteur signale une erreur pendant la lecture.
     */
    void onError(MediaPlayer mp, int what, int extra, String localisation);

    /**
     * Called only on a move from playing to paused, so a second pause in a row makes no call.
     */
    void onAudioPause(String localisation);

    void onAudioResume(String localisation);
}
