package cytetro.circuit.activities.telechargement;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * AsyncTask that writes one URL to folderPath + fileName and reports to a single DownloadListener.
 */
public class Downloader extends   AsyncTask<Object, Integer, Long> {

    private String url;
    private String fileName;

    private static String TAG = "Downloader";
    private DownloadListener listener;
    /**
     * Static, so every Downloader instance shares it, and each constructor sets it.
     */
    public static String folderPath;
    private float size = 0;
    private float progress;
    private volatile boolean isCancel = false;
    private boolean isFailed = false;
    private FileOutputStream fos;

    private Context mon_context;

    public Downloader(String url, String folderPath, String fileName, Context context) {

        this.url = url;
        this.fileName = fileName;
        this.mon_context = context;
        this.folderPath = folderPath;

    }

    protected Long doInBackground(Object... params) {
        URL url = null;
        URLConnection con = null;
        InputStream is = null;

        try {
            //RECUPERATION DU FICHIER (URL)
            this.url = this.url.replaceAll(" ", "%20");
            url = new URL(this.url);
            // The scheme is tested on the string. An https URL gets an HttpsURLConnection.
            if(this.url.startsWith("https")){
                HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
                con = httpsCon;
            }else {
                //Connexion HTTP
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                con = httpCon;
            }
            // getContentLength returns -1 when the server sends no length.
            this.size = con.getContentLength();
            long timeStart = System.currentTimeMillis();

            Log.d("DownloadManager", "download begining");
            Log.d("DownloadManager", "download url:" + url);
            Log.d("DownloadManager", "downloaded file name:" + this.fileName);

            //CREATION DU RECEPTACLE DU FICHIER
            File downloadFile = new File(this.folderPath + this.fileName);
            downloadFile.getParentFile().mkdirs();
            if (downloadFile.exists())
                downloadFile.delete();

            downloadFile.createNewFile();


            //TELECHARGEMENT DU FICHIER

            is = con.getInputStream();
            this.fos = new FileOutputStream(downloadFile);
            BufferedInputStream in = new BufferedInputStream(is, 10 * 1024);
            byte[] dataBufferTemp = new byte[10 * 1024];

            this.progress = 0.0f;
            int limit = 100;
            try {
                // Number of 10 KB reads between progress reports. Example: size 10,240,000 gives
                // 10,240,000 / 100 / 10,240 = 10. Files under about 1 MB, or of unknown size, give
                // 0, so each read is a reporting pass; a percentage is told only for a known size.
                limit = (int)((this.size/100)/(10 * 1024));
            } catch (Exception e) {

            }
            int progressTemp = 0;
            int writeTemp = 0;
            // writeTemp starts at 0, so the first write is empty. Each pass writes the chunk read
            // on the pass before.
            while (writeTemp != -1) {

                fos.write(dataBufferTemp, 0, writeTemp);
                this.progress += writeTemp;
                writeTemp = in.read(dataBufferTemp, 0, 10 * 1024);

                // progression notifiée toutes les "limit" lectures
                if(progressTemp>limit){
                    float percentProgress = ((progress / size) * 100.0f);
                    // Without a length (size -1) no percentage can be told.
                    if (size > 0)
                        publishProgress((int) percentProgress);
                    progressTemp = 0;

                    // Cancellation is checked only on reporting passes. It ends the loop; the
                    // failure is reported by onCancelled.
                    if(isCancel){
                        writeTemp = -1;
                        progressTemp = 0;
                    }
                }
                progressTemp ++;
            }

            long timeStop = System.currentTimeMillis();
            Log.d("DownloadManager", "download ready in" + ((timeStop - timeStart) / 1000) + " sec");
            is.close();

        } catch (NullPointerException e) {
            // The size becomes -1, and getSize then returns it.
            this.size = -1.0f;
            if (this.listener != null) {
                isFailed = true;
            }

        } catch (FileNotFoundException e) {
            this.size = -1.0f;

            if (this.listener != null) {
                isFailed = true;
            }

        } catch (IOException e) {
            Log.d("DownloadManager", "Error: " + e);
            if (this.listener != null) {
                isFailed = true;
            }

        }finally {
            // Closes is and fos on every path. cancel() may already have closed fos and set it to
            // null.
            try{
                if(is != null)
                    is.close();
                if(fos != null){
                    fos.flush();
                    fos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

        // A cancelled or failed download removes the partial file. The error is reported on the
        // main thread, by onPostExecute or onCancelled.
        if(isCancel || isFailed){
            File downloadFile = new File(this.folderPath + this.fileName);
            if (downloadFile.exists()) {
                downloadFile.delete();
            }
        }


        return 100L;
    }

    protected void onPreExecute() {
        if (this.listener != null) {
            this.listener.onPreDownload();
        }
    }

    protected void onPostExecute(Long result) {
        if (this.listener != null) {
            // onPostDownload fires only when no exception has set isFailed; a cancelled task never gets here.
            if(!isFailed)
                this.listener.onPostDownload(this.folderPath + this.fileName);
            else
                this.listener.onDownloadError(this.fileName);
        }
    }

    protected void onProgressUpdate(Integer... values) {
        this.listener.onDownloadStatChange(values[0]);
    }

    protected void onCancelled(Long result) {
        if (this.listener != null)
            this.listener.onDownloadError(this.fileName);
    }

    public void setTelechargementListener(DownloadListener listener) {
        // A null listener is ignored, and the previous listener is kept.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public int getSize() {
        return (int)this.size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the flag that the read loop checks, cancels the AsyncTask with interruption, and closes
     * the output stream.
     */
    public void cancel()
    {
        this.isCancel = true;

        if(!this.isCancelled())
            this.cancel(true);

        try {
            this.fos.close();
            fos = null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }
}
