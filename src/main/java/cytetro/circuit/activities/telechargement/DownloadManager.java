/*
 * Runs queued file downloads one at a time through a process-wide singleton. The head of
 * listeAttente is the file being fetched. Each Downloader reports back through the
 * DownloadListener methods here, which tell the DownloadManagerListener, drop the head and start
 * the next one, so the queue drains in order.
 */
package cytetro.circuit.activities.telechargement;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class DownloadManager implements DownloadListener  {

    private static final String TAG = "DownloadManager";

    private static DownloadManager instance = null;
    private ArrayList<FileDownload> listeAttente;
    private DownloadManagerListener listener;
    private Downloader enCours;

    private DownloadManager() {
        listeAttente = new ArrayList<FileDownload>();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public DownloadManagerListener getListener() {
        return listener;
    }

    public void setListener(DownloadManagerListener listener) {
        this.listener = listener;
    }

    public void download(FileDownload fichier, Activity context) {
        fichier.setActivity(context);
        listeAttente.add(fichier);
        // A size of 1 means the queue was empty and nothing is running; otherwise the new file
        // waits until a callback calls startNextDownload.
        if(listeAttente.size() == 1)
            startNextDownload();
    }

    private void startNextDownload() {
        if(listeAttente.size() > 0) {
            FileDownload fichier = listeAttente.get(0);
            File file = new File(fichier.getFolderPath() + fichier.getFileName());
            // A non-empty file already at the target is reported as a success without network
            // access. The two path parts are joined with no separator, so folderPath must end with
            // one.
            if (file.exists() && file.length() > 0) {
                 // fichier déjà présent : considéré comme téléchargé
                 onPostDownload(fichier.getFolderPath() + fichier.getFileName());
            } else {
                Downloader task = new Downloader(fichier.getUrl(), fichier.getFolderPath(), fichier.getFileName(), fichier.getActivity());
                task.setTelechargementListener(this);
                enCours = task;
                // From Honeycomb on, execute() runs tasks serially on one shared executor;
                // executeOnExecutor uses the thread pool instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    task.execute();
            }
        }else{
            Log.e(TAG,  "Impossible de télécharger un autre fichier, la liste d'attente est vide");
        }
    }

    /**
     * Cancels the download in progress: its Downloader reports the failure and the queue moves on.
     */
    public void cancel() {
        if (enCours != null)
            enCours.cancel();
    }

    @Override
    public void onPostDownload(String fichierCheminRecu) {
        if(this.listener != null)
            this.listener.onFileDownloaded(true, listeAttente.get(0));
        // The listener is told before the head is removed, so it receives the finished file;
        // startNextDownload then starts the new head.
        listeAttente.remove(0);
        startNextDownload();
    }

    @Override
    public void onDownloadStatChange(int progress) {
        if(this.listener != null)
            this.listener.onDownloadProgressChange(listeAttente.get(0), progress);
    }

    @Override
    public void onDownloadError(String fichierNom) {
        // The size check keeps an error that arrives with an empty queue from failing on get(0).
        if(listeAttente.size() > 0) {
            if(this.listener != null)
                this.listener.onFileDownloaded(false, listeAttente.get(0));
            listeAttente.remove(0);
            startNextDownload();
        }
    }

    @Override
   public void onPreDownload() {
    }

    /* Interface */

    public interface DownloadManagerListener {
        void onDownloadProgressChange(FileDownload file, int progress);
        void onFileDownloaded(boolean success, FileDownload file);
    }

}
