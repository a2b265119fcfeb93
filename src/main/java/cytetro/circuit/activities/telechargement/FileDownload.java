/*
 * Carries one download request: source URL, target folder and file name, and the Activity handed
 * to the Downloader. It also holds an id and two callback strings, which this class only stores
 * and returns. DownloadManager reads folderPath + fileName as the target path.
 */
package cytetro.circuit.activities.telechargement;

import android.app.Activity;

public class FileDownload {

    private String id;
    private Activity activity;
    private String url;
    private String fileName;
    private String folderPath;
    private String callbackEnd;
    private String callbackChange;

    /**
     * Leaves id, callbacks and activity null; fileName is kept as given, query string included.
     */
    public FileDownload(String url, String fileName, String folderPath) {
        this.url = url;
        this.fileName = fileName;
        this.folderPath = folderPath;
    }
 public  FileDownload(String url, String id, String fileName, String folderPath, String callbackEnd, String callbackChange) {

        this.url = url;
        this.id = id;
        this.fileName = fileName;
        this.folderPath = folderPath;
        this.callbackEnd = callbackEnd;
        this.callbackChange = callbackChange;


        // Strips a query string from the name, e.g. "map.zip?v=2" becomes "map.zip"; fileName must
        // not be null here, since contains is called on it.
        if(fileName.contains("?")){

            this.fileName = fileName.substring(0, fileName.indexOf("?"));
        }



    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getCallbackEnd() {
        return callbackEnd;
    }

    public void setCallbackEnd(String callbackEnd) {
        this.callbackEnd = callbackEnd;
    }

    public String getCallbackChange() {
        return callbackChange;
    }

    public void setCallbackChange(String callbackChange) {
        this.callbackChange = callbackChange;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Set by DownloadManager.download before queuing; Downloader receives it as its Context.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
