/*
 * Callbacks from a download task: start, finished file path, progress percentage, and failure by
 * file name.
 */
package cytetro.circuit.activities.telechargement;

public interface DownloadListener {
	
	 public void onPreDownload();  
     public void onPostDownload(String fichierCheminRecu);
     public void onDownloadStatChange(int progress);
     public void onDownloadError(String fichierNom);
}
