/*
 * Lists and downloads database files from a remote server on background AsyncTasks, choosing HTTP
 * when the system properties flag is 1 and FTP otherwise. BuscarBases loads the settings,
 * connects, lists the remote names, and keeps those ending in "db" or "db.zip" that contain "@" or
 * "_". It returns them sorted, each paired with its modification time formatted as dd/MM/yyyy
 * HH:mm. BaixarBase fetches one named file into a local "databases" folder, unzips it when the
 * name ends in ".zip", and reports either an error message or the resulting file name. Both
 * deliver their outcome to a callback from onPostExecute, which AsyncTask runs on the main thread.
 */
package br.com.cyrefen.servicos;

import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.FTPData;
import br.com.cyrefen.importexportdados.FTPDataConnection;
import br.com.cyrefen.importexportdados.HTTPFiles;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;

public class BaseFTPBackgroundManager {

    /**
     * One server file name paired with its modification time, already formatted as text for
     * display.
     */
    public static class Base {
        public String arquivo;
        public String data;

        public Base(String arquivo, String data) {
            this.arquivo = arquivo;
            this.data = data;
        }
    }

    public interface BuscarBasesCallback {
        void execute(ArrayList<Base> bases);
    }

    /**
     * The callback receives null if the FTP login fails, the listing is empty or any exception is
     * thrown; otherwise it receives a list that is empty when no name passes the filter.
     */
    public static void BuscarBases(final BuscarBasesCallback callback) {
        AsyncTask<Void, Integer, ArrayList<Base>> asyncTask = new AsyncTask<Void, Integer, ArrayList<Base>>() {
            @Override
            protected ArrayList<Base> doInBackground(Void... voids) {
                ArrayList<Base> bases = new ArrayList<>();
                String[] arquivos;

                // A new formatter is created on each run, so runs never share one instance.
                DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                try {
                    FTPData ftpData = null;
                    HTTPFiles httpFiles = null;
                    AdmData mAdmData = new AdmData();
                    mAdmData.loadPropertiesSystem(DataBaseManager.getDb());
                    // Only the value 1 selects HTTP; any other value falls through to the FTP
                    // path.
                    boolean semFio = (mAdmData.getFgUtilizaHttp() == 1);

                    if (semFio) {
                        String httpDir = mAdmData.getHttpDir();
                        String token = mAdmData.getHttpUid();
                        String httpAddr = mAdmData.getHttpUrl();
                        httpFiles = new HTTPFiles(httpDir, token, httpAddr);

                    } else {
                        // Anonymous subclass with empty status handlers, so no connection messages
                        // are shown; the check below treats a null result from connectLogin as a
                        // failed connection.
                        ftpData = new FTPDataConnection(mAdmData) {
                            @Override
                            public void setMenssagemStatusConn(String Message) {
                            }

                            @Override
                            public void aoFinalizarConn(String Message) {
                            }
                        }.connectLogin();
                    }
                    // Only the FTP path can reach this with nothing to use, because the HTTP
                    // client is built without connecting.
                    if (!semFio && ftpData == null)
                        return null;

                    // On the HTTP path this map stays empty and timestamps come from httpFiles
                    // instead.
                    Map<String, FTPFile> filesMap = new HashMap<>();
                    if (semFio) {
                        JSONArray filesJson = httpFiles.ls("", true);
                        arquivos = new String[filesJson.length()];
                        for (int i = 0; i < filesJson.length(); i++)
                            arquivos[i] = filesJson.getString(i);
                    } else {
                        filesMap = ftpData.listarArquivos("");
                        // The names are the map keys, so the same name later finds its FTPFile
                        // timestamp.
                        arquivos = filesMap.keySet().toArray(new String[0]);
                    }

                    if (arquivos.length > 0) {
                        // Ascending lexical order, so the callback gets the bases alphabetically.
                        Arrays.sort(arquivos);
                        for (String arquivo : arquivos) {
                            if ((arquivo.endsWith("db") || arquivo.endsWith("db.zip")) && (arquivo.contains("@") || arquivo.contains("_"))) {
                                Date d;
                                if (semFio)
                                    d = new Date(httpFiles.mtTimeCache(arquivo));
                                else
                                    d = filesMap.get(arquivo).getTimestamp().getTime();
                                bases.add(new Base(arquivo, sdf.format(d)));
                            }
                        }
                    }
                    else
                        return null;
                } catch (Exception e) {
                    Log.e("ExecutarSQL", e.getMessage(), e);
                    return null;
                }
                return bases;
            }

            // Runs on the main thread once the background work ends; the callback must accept
            // null.
            protected void onPostExecute(ArrayList<Base> base) {
                callback.execute(base);
            }
        };

        asyncTask.execute();
    }

    /**
     * In each return below exactly one of the two fields is non-null.
     */
    public static class BaixarBaseResult {
        public String errorMessage;
        public String arquivoBase;

        public BaixarBaseResult(String errorMessage, String arquivoBase) {
            this.errorMessage = errorMessage;
            this.arquivoBase = arquivoBase;
        }
    }

    public static interface BaixarBaseCallback {
        void execute(String errorMessage, String arquivoBase);
    }

    /**
     * Downloads the remote file named arquivo and reports through the callback an error message
     * with a null name, or a null message with the local file name.
     */
    public static void
    BaixarBase(
            final String arquivo,
            final BaixarBaseCallback callback) {
        AsyncTask<Void, Integer, BaixarBaseResult> asyncTask = new AsyncTask<Void, Integer, BaixarBaseResult>() {
            @Override
            protected BaixarBaseResult doInBackground(Void... voids) {
                try {
                    FTPData ftpData = null;
                    HTTPFiles httpFiles = null;

                    // The download target is a "databases" directory inside the parent of the
                    // system directory.
                    File baseFolder = new File(Utils.getSystemDir().getParent(), "databases");

                    AdmData mAdmData = new AdmData();
                    mAdmData.loadPropertiesSystem(DataBaseManager.getDb());
                    boolean semFio = (mAdmData.getFgUtilizaHttp() == 1);

                    if (semFio) {
                        String httpDir = mAdmData.getHttpDir();
                        String token = mAdmData.getHttpUid();
                        String httpAddr = mAdmData.getHttpUrl();
                        httpFiles = new HTTPFiles(httpDir, token, httpAddr);

                    } else {
                        ftpData = new FTPDataConnection(mAdmData) {
                            @Override
                            public void setMenssagemStatusConn(String Message) {
                            }

                            @Override
                            public void aoFinalizarConn(String Message) {
                            }
                        }.connectLogin();
                    }
                    // Only the FTP path can fail here, because the HTTP client is built without
                    // connecting.
                    if (!semFio && ftpData == null) {
                        return new BaixarBaseResult("Não foi possível se conectar com o servidor FTP", null);
                    }

                    // The local file keeps the remote name inside the databases folder.
                    File dbf = new File(baseFolder, arquivo);

                    boolean success;
                    if (semFio)
                        success = httpFiles.get("", arquivo, dbf);
                    else
                        success = ftpData.obterArquivo(dbf, arquivo);

                    if (success) {
                        String fileName = dbf.getName();

                        if (fileName.endsWith(".zip")) {
                            // Removes the four characters of ".zip", so "loja_01.db.zip" becomes
                            // "loja_01.db".
                            String unzippedName = fileName.substring(0, fileName.length() - 4);

                            // Extracts into the same folder as the download, so the reported
                            // unzipped name sits beside the zip.
                            Utils.unzip(dbf.getPath(), dbf.getParent(), unzippedName);

                            return new BaixarBaseResult(null, unzippedName);
                        } else {
                            return new BaixarBaseResult(null, fileName);
                        }
                    }

                } catch (Exception e) {
                    Log.e("ExecutarSQL", e.getMessage(), e);
                    return new BaixarBaseResult("Falha ao baixar arquivo do servidor FTP", null);
                }

                // Reached when the transfer returns false without throwing.
                return new BaixarBaseResult("Falha ao baixar arquivo do servidor FTP", null);
            }

            // Runs on the main thread; a null errorMessage means success.
            protected void onPostExecute(BaixarBaseResult result) {
                callback.execute(result.errorMessage, result.arquivoBase);
            }
        };

        asyncTask.execute();
    }

}
