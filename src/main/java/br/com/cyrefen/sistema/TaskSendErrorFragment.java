package br.com.cyrefen.sistema;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.mail.SendMail;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.File;
import java.util.ArrayList;

/**
 * Retained fragment that zips the database and mails it with an error report. A hosting Activity
 * must implement TaskCallbacks, or the cast in onAttachToContext throws.
 */
public class TaskSendErrorFragment extends Fragment {

    private TaskCallbacks mCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Tratado apenas em versoes inferiores ao Android 6.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 on, onAttach(Context) already sets the callbacks.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    /*
     * Na verdade, deveria ser chamado de diretamente do
     * metodo onAttach(Context), mas esse metodo/API só
     * esta disponivel para versoes do Android >= 6. Então,
     * para continuar compativel com versoes inferiores,
     * foi criado este metodo. Esta chamada ocorre quando
     * um dos metodos onAttach anteriores é chamado dentro
     * do metodo da do ciclo de vida da Fragment Activity.
     */
    public void onAttachToContext(Context context) {
        //Certfica que deve implemetar a callbacks(interface TaskCallbacks).
        if (context instanceof Activity){
            mCallbacks = (TaskCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes this fragment persistent across configuration changes
        setRetainInstance(true);
    }

    /**
     * The first argument is the mail subject, the second the HTML body.
     */
    public void execute(String errorMsgToDeveloperSub, String errorMsgToDeveloper) {
        new SendError().execute(errorMsgToDeveloperSub, errorMsgToDeveloper);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing reference - to avoid memory leaks
        mCallbacks = null;
    }

    private class SendError extends AsyncTask<String, Void, Void> {
        private String errorMsgToDeveloperSub = "";
        private String errorMsgToDeveloper = "";
        private ArrayList<File> files = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCallbacks != null){
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Needs at least two params; fewer throws ArrayIndexOutOfBoundsException.
            errorMsgToDeveloperSub = params[0];
            errorMsgToDeveloper = params[1];

            /* Vamos compactar o banco, e enviar como anexo */
            String filePathDb = Utils.getSystemDir().getParent() + File.separator + "databases" + File.separator + DataBaseManager.DATABASE_NAME;
            File fileDbCompactado = new File(SystemContext.getSystemTempDir(), DataBaseManager.DATABASE_NAME.replace(".db", ".zip"));

            try {
                br.com.zenvatec.androidtools.utils.Utils.zipFile(new File(filePathDb), fileDbCompactado);
            } catch (Exception ec) {
                // A failed zip does not stop the report; its stack trace is appended to the body
                // instead.
                errorMsgToDeveloper += "<br /><br /><b>Erro ao compactar banco:</b> " + br.com.zenvatec.androidtools.utils.Utils.getStackTrace(ec);
            }
            files = new ArrayList<>();
            files.add(fileDbCompactado);
            // A missing or empty zip is not attached, so the mail is sent without any attachment.
            if ((!fileDbCompactado.exists()) || fileDbCompactado.length() == 0){
                files = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            SendMail sendMail = new SendMail(SystemContext.currentContext()) {
                @Override
                public void msgFinalize(String msg) {
                    // Remove os anexos temporarios apos o envio
                    if (files != null && !files.isEmpty()){
                        int size = files.size();
                        for (int i = 0; i < size; i++) {
                            File file = files.get(i);
                            if (file.exists()){
                                file.delete();
                            }
                        }
                    }
                }
            };
            sendMail.setOnFinishProcess(new SendMail.OnFinishProcess() {
                @Override
                public void success(boolean success) {
                    // After onDetach the callbacks are null, so the result is dropped if no
                    // activity is attached.
                    if (mCallbacks != null){
                        mCallbacks.onPostExecute(success);
                    }
                }
            });
            // Servidor e conta de envio: chaves da ATPERSISTMAP, ou os valores do fabricante.
            PersistMap map = new PersistMap(DataBaseManager.getDb());
            String conta = map.getValue(PersistMapConstant.SMTP_ERRO_USUARIO, "log@mailer.example");
            sendMail.createSession(
                    map.getValue(PersistMapConstant.SMTP_ERRO_SERVIDOR, "email-ssl.com.br"),
                    Integer.parseInt(map.getValue(PersistMapConstant.SMTP_ERRO_PORTA, "587")),
                    1,
                    conta,
                    map.getValue(PersistMapConstant.SMTP_ERRO_SENHA, "<SMTP_PASSWORD>"),
                    1,
                    2);

            sendMail.sendMail(conta,
                    conta,
                    errorMsgToDeveloperSub,
                    errorMsgToDeveloper,
                    files);
        }
    }

    public interface TaskCallbacks{
        void onPreExecute();
        void onPostExecute(boolean success);
    }
}
