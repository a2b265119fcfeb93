package cytetro.circuit.activities.textToSpeech;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import cytetro.circuit.activities.CtrlMain;

import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnUtteranceCompletedListener {

    private static final String TAG = "TextToSpeechManager";

    private Activity activity;
    private TextToSpeech textToSpeech;
    private boolean isInitialized = false;
    private CtrlMain controleur;


    public TextToSpeechManager(Activity activity) {
        this.activity = activity;
        this.textToSpeech = new TextToSpeech(this.activity.getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                // Any status other than ERROR counts as ready; until then speak and stop do
                // nothing.
                if (status != TextToSpeech.ERROR) {
                    isInitialized = true;
                }

                textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        controleur.executerCodeJs("onAudioEnd()");
                    }
                });
            }
        });

    }


    /**
     * Permet de lire un text avec le text to speech
     * @param pitch la tonalité de la voix
     * @param speechRate la vitesse de la voix
     * @param languageCode le code de la langue
     */
    public void speak(float pitch, float speechRate, String languageCode, String message, CtrlMain controleur) {
        // A request made while an utterance is still playing is dropped, not queued.
        if (isInitialized && !textToSpeech.isSpeaking()) {
            // The end of speech is reported to the controller passed in the latest accepted call.
            this.controleur = controleur;
            textToSpeech.setLanguage(getLanguage(languageCode));
            textToSpeech.setSpeechRate(speechRate);
            textToSpeech.setPitch(pitch);
            textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null, "id");
        }
    }

    public void stop() {
        if (isInitialized) {
            textToSpeech.stop();
        }
    }


    private Locale getLanguage(String code) {
        // Code must not be null; "fr" in any case gives France, anything else, such as "de", gives
        // UK English.
        if ("fr".equals(code.toLowerCase()))
            return Locale.FRANCE;
        else return Locale.UK;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        controleur.executerCodeJs("onAudioEnd()");
    }
}
