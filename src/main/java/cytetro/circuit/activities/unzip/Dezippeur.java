/*
 * Extracts a zip archive into a sibling folder named after the archive without its extension, and
 * deletes that folder again if extraction fails or is cancelled. unZip splits a full path into
 * folder and file name and passes them to unzip, which reads the entries one by one and copies
 * each through a 1 KB buffer. A static cancel flag is reset at the start of each unzip, set by
 * cancel() and checked before each entry, so a cancel stops the loop at the next entry. Any
 * failure is wrapped in UnziperException after cleanup.
 */
package cytetro.circuit.activities.unzip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Dezippeur {


    private static String TAG="Dézippeur";

    private static boolean cancel;

    public static String unZip(String chemin) throws UnziperException {
        // For "/data/a/b.zip" the folder keeps its trailing slash, giving "/data/a/", and the name
        // is "b.zip".
        String cheminDossier = chemin.substring(0,chemin.lastIndexOf("/")+1);
        String nom = chemin.substring(chemin.lastIndexOf("/")+1);

        return unzip(cheminDossier, nom);
    }

    /**
     *
     * @param cheminDossier, le chemin du dossier où se trouve le fichier et où il sera décompressé
     * @param zipFilePath, le nom du fichier zip dans ce dossier
     * @return le chemin du dossier de décompression
     */
    public static String unzip(String cheminDossier, String zipFilePath) throws UnziperException {

        Log.i(TAG, "Dézippe de " + zipFilePath);
        String destinationZipFolderPath;

        if (!cheminDossier.endsWith("/"))
            cheminDossier = cheminDossier + "/";



        cancel = false;

        // "b.zip" in "/data/a/" gives "/data/a/b/"; only the last extension is dropped, so
        // "x.tar.gz" gives folder "x.tar/".
        if (zipFilePath.contains("."))
            destinationZipFolderPath = cheminDossier + zipFilePath.substring(0, zipFilePath.lastIndexOf(".")) +"/";
        else
            destinationZipFolderPath = cheminDossier + zipFilePath + "/";

        ZipInputStream zis = null;
        try {
            byte[] buffer = new byte[1024];
            zis = new ZipInputStream(new FileInputStream(cheminDossier + zipFilePath));
            ZipEntry zipEntry = zis.getNextEntry();

            while ((zipEntry != null) && !cancel) {

                // normalizes all backslashes in the entry name to forward slashes
                String decodedFilaname = zipEntry.getName();
                String normalizedFilename = decodedFilaname.replaceAll("\\\\", "/");
                File innerFile = new File(destinationZipFolderPath + normalizedFilename);
                String absolutePathToThisFile = innerFile.getParent();

                // refuse entries that would be written outside the destination folder
                if (!innerFile.getCanonicalPath().startsWith(new File(destinationZipFolderPath).getCanonicalPath() + File.separator)) {
                    // The separator is appended so a sibling such as "/data/a/b2" does not pass as
                    // lying inside "/data/a/b"; the exception reaches the catch, which deletes the
                    // partial output.
                    throw new IOException("Entrée hors du dossier de destination : " + normalizedFilename);
                }

                // Directory entries end with '/', and after normalization so do names that ended
                // with a backslash; an empty entry name throws here and ends up as an
                // UnziperException.
                if (normalizedFilename.charAt(normalizedFilename.length()-1) != '/') {
                    // the entry is not a directory

                    if ((absolutePathToThisFile == null) && innerFile.isDirectory()) {
                        // an entry without parent that is an existing directory stops the extraction
                        break;
                    } else {
                        // the parent folder may not have its own entry, so create it as needed
                        new File(destinationZipFolderPath + normalizedFilename).getParentFile().mkdirs();

                        // the file may already exist, we will just overwrite it
                        FileOutputStream fos = new FileOutputStream(destinationZipFolderPath + normalizedFilename);
                        int len;
                        try {
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so this copies exactly one entry.
                            while ((len = zis.read(buffer, 0, buffer.length)) > -1) {
                                fos.write(buffer, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                } else {
                    Log.d(TAG, innerFile.getPath() + " est un dossier");
                    // mkdir creates only the last level and returns false if the folder exists;
                    // the result is only logged, and file entries create their parents through
                    // mkdirs anyway.
                    Log.d(TAG, innerFile.mkdir() + "");
                }
                // closeEntry skips any unread data so that getNextEntry starts at the next entry
                // header.
                zis.closeEntry();
                zipEntry = zis.getNextEntry();
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Cleanup runs before rethrowing so that no partially extracted folder is left behind.
            delete(destinationZipFolderPath);
            throw new UnziperException(e);
        } finally {
            try {
                if (zis != null)
                    zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A cancelled extraction deletes what was written and still returns the destination path.
        if (cancel)
            delete(destinationZipFolderPath);
        Log.i(TAG, "Fin dézippe de " + zipFilePath);
        return destinationZipFolderPath;
    }

    public static void cancel() {
        cancel = true;
    }


    /**
     * Returns false, logged as an error, when nothing exists at the path; folders are removed
     * recursively through deleteFolder.
     */
    private static boolean delete(String filePath) {
        boolean result = true;
        File file = new File(filePath);

        if (file.exists()) {
            if (file.isFile()) {
                result = file.delete();
            } else {
                result = deleteFolder(file);
            }

            Log.w(TAG, "Suppression de " + filePath + " : " + result);
        } else {
            Log.e(TAG, "Le fichier " + filePath + " n'existe pas");
            result = false;
        }

        return result;
    }


    private static boolean deleteFolder(File filePath) {
        boolean result = true;

        String[] listFile = filePath.list();

        // Because && short-circuits, once one child fails to delete the remaining children are
        // skipped and the folder itself is kept.
        for (String file : listFile) {
            result = result && delete(filePath.getPath() + "/" + file);
        }

        return result && filePath.delete();
    }

    /**
     * Carries whatever exception stopped the extraction as its cause.
     */
    public static class UnziperException extends Exception {



        public UnziperException() {
            super();
        }

        public UnziperException(Exception e) {
            super(e);
        }
    }

}
