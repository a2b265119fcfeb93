package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the sequence of codes the page receives through its son callback as sounds play, end,
 * pause, resume, stop and fail to open.
 */
public class AudioTest extends AppTest {

    private List<String> callbacks() {
        List<String> calls = new ArrayList<>();
        for (String js : loaded(webMain)) {
            // Keeps only son( calls, taking the text between their first five and last three
            // characters, so a call written son('1'); yields 1.
            if (js.startsWith("son(")) calls.add(js.substring(5, js.length() - 3));
        }
        return calls;
    }

    @Test
    public void playPauseResumeStopAndErrorsAnswerTheCallback() {
        start();
        // a lasts 1000 ms and b lasts 5000 ms, while absent throws an IOException when it is set
        // as a source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sons/a.mp3"), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sons/b.mp3"), new MediaInfo(5000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sons/absent.mp3"), new IOException());

        bridge.playAudio("/sons/a.mp3", "son");
        // 1100 ms is past a's 1000 ms, so a reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        bridge.playAudio("/sons/b.mp3");
        bridge.playAudio("/sons/a.mp3"); // playing, not paused: a new sound
        bridge.pauseAudio();
        bridge.playAudio("/sons/b.mp3"); // paused: resumes a
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        bridge.playAudio("/sons/b.mp3");
        bridge.stopAudio();
        bridge.playAudio("/sons/absent.mp3");
        assertEquals(List.of("1", "2", "1", "1", "2", "1", "2", "-1"), callbacks());
    }
}
