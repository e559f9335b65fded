/*
 * Screen where the logged-in user changes their password. On OK it reads the three fields and
 * rejects input when the new password equals the old one, differs from its confirmation, or is
 * empty. It then branches on the "codUsuarioLogado" system property. Code "0" checks against the
 * master password held in an AdmData and rewrites the AdmData.TABELA row with CODIGO 1; any other
 * code checks and updates that user's row in Usuario.TABELA. Success, Cancel and Back all go to
 * ConfiguracoesSistemaActivity and finish this screen, and every user interaction restarts the
 * shared TimeOut.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Usuario;
import br.com.cyrefen.database.DataBaseManager;

public class AlterarSenha extends Activity
{
    // TAG
    public static String TAG = "AlterarSenha";

    // EditText's
    private EditText editTextSenhaAntiga;
    /**
     * Both new-password fields are cleared together on each validation failure, so the user always
     * retypes the pair.
     */
    private EditText editTextSenhaNova;
    private EditText editTextConfirmaSenha;

    // Button's
    private Button buttonCancelar;
    private Button buttonOk;

    //============================================================
    // Instancia do nosso objeto de TimeOut.
    //============================================================
    private TimeOut timeout;
    //============================================================
    //============================================================

    // declaring DataBaseManager object
    private DataBaseManager db = null;

    /**
     * The order here is required: setContentView must come before any findViewById, and adm must
     * be loaded before the OK listener can read or change it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracoes_alterar_senha);

        //============================================================
        // Definir a instancia de TimeOut.
        //============================================================
        timeout = TimeOut.getInstancia(this);
        //============================================================
        //============================================================

        // define o campo de texto da tela
        editTextSenhaAntiga = (EditText)findViewById(R.id.editTextSenhaAntiga);
        editTextSenhaNova = (EditText)findViewById(R.id.editTextNovaSenha);
        editTextConfirmaSenha = (EditText)findViewById(R.id.editTextConfirmaSenha);

        // BUTTON OK
        buttonOk = (Button)findViewById(R.id.buttonOk);

        // The same DataBaseManager is used for the handles, for closeCursor and for
        // endTransaction, so every transaction opened here is ended through it.
        db = DataBaseManager.getDb();

        // carregar dados na memória
        final AdmData adm = new AdmData();
        // adm is filled once per activity instance; its getSenhaMaster is the value the master
        // branch compares against, and it is final so the anonymous listener can capture it across
        // clicks.
        adm.loadPropertiesSystem(db);

        // set a listener to ok button
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.v(TAG, "Clicou no botão ok.");

                // obter o codigo do usuario feito o login
                String codUsuario = System.getProperty("codUsuarioLogado");

                // The fields are read at click time, so each press validates what is on screen at
                // that moment.
                String senhaAntiga = editTextSenhaAntiga.getText().toString();
                String senhaNova = editTextSenhaNova.getText().toString();
                String senhaConfirma = editTextConfirmaSenha.getText().toString();
                boolean bProsseguir;
                // The first matching rule wins. Old "abc", new "abc", confirmation "" stops here
                // and clears all three fields. New "x" with confirmation "y" stops at the next
                // rule and keeps the old password.
                if (senhaAntiga.equals(senhaNova))
                {
                    editTextSenhaAntiga.setText("");
                    editTextSenhaNova.setText("");
                    editTextConfirmaSenha.setText("");
                    alert("Atenção:", "Sua senha nova não deve ser igual a antiga.");
                } else if (!senhaNova.equals(senhaConfirma))
                {
                    editTextSenhaNova.setText("");
                    editTextConfirmaSenha.setText("");
                    alert("Atenção:", "Sua senha nova está incorreta.");
                } else if (senhaNova.isEmpty())
                {
                    // This is reached only when the new password equals its confirmation, so both
                    // are empty here.
                    editTextSenhaNova.setText("");
                    editTextConfirmaSenha.setText("");
                    alert("Atenção:", "Você deve definir uma senha.");
                } else if (senhaConfirma.isEmpty())
                {
                    editTextSenhaNova.setText("");
                    editTextConfirmaSenha.setText("");
                    alert("Atenção:", "Você deve definir uma senha.");
                } else
                {
                    // Se Master, alterar em tabela ADMIN
                    if ("0".equals(codUsuario))
                    {
                        // Declared outside the try so that the finally block can hand the handle
                        // to endTransaction.
                        SQLiteDatabase sqdb = null;

                        // validar senha antiga / Master
                        if (DCcriptografia.criptografar(senhaAntiga, 5).equals(adm.getSenhaMaster()))
                        {
                            // validar senha nova / Master
                            if (!DCcriptografia.criptografar(senhaNova, 5).equals(adm.getSenhaMaster()))
                            {
                                // atualizar a senha de Master na entidade em memória
                                adm.setSenhaMaster(DCcriptografia.criptografar(senhaConfirma, 5));

                                // tentar persistir a nova senha de Master na base de dados
                                try
                                {
                                    // abrir uma instancia do banco de dados para escrita
                                    sqdb = db.getWritableDatabase();

                                    // inicia uma transação
                                    sqdb.beginTransaction();

                                    // montar a sql
                                    sqdb.update(AdmData.TABELA, adm.getAsContentValues(),
                                            AdmData.CODIGO + "=1", null);

                                    // finaliza a transação
                                    sqdb.setTransactionSuccessful();

                                    // Set only when both the update and setTransactionSuccessful
                                    // returned without throwing. Because senhaConfirma equals
                                    // senhaNova at this point, the stored value is the encrypted
                                    // new password.
                                    bProsseguir = true;
                                } catch (Exception e2)
                                {
                                    // The in-memory master password is put back to the encrypted
                                    // old value, which just matched getSenhaMaster, so adm again
                                    // agrees with the row that was not changed.
                                    bProsseguir = false;
                                    // manter em memória a senha de Master que continua na base de dados
                                    adm.setSenhaMaster(DCcriptografia.criptografar(senhaAntiga, 5));
                                    Log.e(TAG, e2.getMessage(), e2);
                                    alert("Erro:", "Não foi possível alterar a senha.");
                                } finally
                                {
                                    // fecha uma instancia de compartilhamento do banco
                                    db.endTransaction(sqdb);
                                }

                                // Checked after the finally block, so the write transaction has
                                // ended before this screen is left.
                                if (bProsseguir)
                                {
                                    voltar();
                                }
                            } else
                            {
                                // The new password encrypts to the current master value, so the
                                // change is refused and every field is cleared.
                                editTextSenhaAntiga.setText("");
                                editTextSenhaNova.setText("");
                                editTextConfirmaSenha.setText("");
                                alert("Atenção:", "Informe outra senha.");
                            }
                        } else
                        {
                            // The typed old password did not match the master password, so nothing
                            // is written.
                            editTextSenhaAntiga.setText("");
                            editTextSenhaNova.setText("");
                            editTextConfirmaSenha.setText("");
                            alert("Atenção:", "Senha incorreta.");
                        }
                    } // se é um usuário normal
                    else
                    {
                        // iniciar o objeto do cursor
                        Cursor c = null;
                        // bProsseguir is preset to false because the catch block does not assign
                        // it; a failure leaves the user on this screen.
                        SQLiteDatabase sqdb = null;
                        bProsseguir = false;
                        try
                        {
                            // montar uma instancia do banco de dados para leitura
                            sqdb = db.getReadableDatabase();

                            // inicia a transação
                            sqdb.beginTransaction();

                            // processar query
                            c = sqdb.query(Usuario.TABELA,
                                    new String[]{Usuario.SENHA},
                                    Usuario.CODIGO + "=" + codUsuario, null, null,
                                    null, null);

                            // pega a senha do usuario logado na tabela de usuário
                            if (c.getCount() != 0)
                            {
                                // move para o primeiro elemento
                                c.moveToFirst();
                                // pegar a senha atual do usuário logado
                                String senhaUsuario = c.getString(0);

                                // validar senha antiga
                                if (senhaUsuario.equals(DCcriptografia.criptografar(senhaAntiga, 5)))
                                {
                                    // montar uma instancia do banco de dados para escrita
                                    SQLiteDatabase sqdbEscrita = db.getWritableDatabase();

                                    // alterar a senha
                                    Usuario usuario = BeanFactory.createUsuario();

                                    // The write runs on its own handle inside the open read
                                    // transaction. The inner finally ends this write transaction
                                    // even if update throws, and that exception then reaches the
                                    // outer catch with bProsseguir still false.
                                    sqdbEscrita.beginTransaction();
                                    try
                                    {

                                    // Only the password is set on the fresh Usuario; whatever
                                    // getAsContentValues returns becomes the update for the
                                    // logged-in user's row.
                                    usuario.setSenha(DCcriptografia
                                            .criptografar(senhaNova, 5));

                                    // atualizar a senha
                                    sqdbEscrita.update(Usuario.TABELA, usuario
                                                    .getAsContentValues(),
                                            Usuario.CODIGO + "=" + codUsuario, null);

                                    sqdbEscrita.setTransactionSuccessful();
                                    } finally
                                    {
                                    db.endTransaction(sqdbEscrita);
                                    }

                                    // Set only after the write transaction has ended; the read
                                    // transaction is marked successful further down.
                                    bProsseguir = true;
                                } else
                                {
                                    editTextSenhaAntiga.setText("");
                                    editTextSenhaNova.setText("");
                                    editTextConfirmaSenha.setText("");
                                    alert("Atenção:", "Senha inválida.");

                                    // The return still runs the outer finally, which closes the
                                    // cursor and ends the read transaction, so the read
                                    // transaction is marked successful just before it.
                                    bProsseguir = false;
                                    // finaliza a transação de leitura
                                    sqdb.setTransactionSuccessful();
                                    return;
                                }
                            } else
                            {
                                // No row matched the logged-in code, so the old password cannot be
                                // verified and the user sees the same message as for a wrong
                                // password.
                                Log.w(TAG, "Não foi possível obter o usuário em "
                                        + Usuario.TABELA
                                        + " para validação.");

                                editTextSenhaAntiga.setText("");
                                editTextSenhaNova.setText("");
                                editTextConfirmaSenha.setText("");
                                alert("Atenção:", "Senha inválida.");
                                bProsseguir = false;
                            }
                            // finaliza a transação
                            sqdb.setTransactionSuccessful();
                        } catch (Exception e)
                        {
                            // Any exception from the query, the cursor or the write is logged and
                            // alerted. bProsseguir keeps the value it held when the throw
                            // happened.
                            Log.w(TAG, e.getMessage(), e);
                            alert("Erro:", "Erro ao alterar senha.");
                        } finally
                        {
                            // fecha uma instancia aberta do cursor
                            db.closeCursor(c);
                            // terminar uma instancia do banco de dados para leitura
                            db.endTransaction(sqdb);
                        }

                        // Runs after the cursor is closed and the read transaction has ended.
                        if (bProsseguir)
                        {
                            voltar();
                        }
                    }
                }
            }
        });

        // In this layout, the cancel button has the id buttonAgendaCancelar.
        buttonCancelar = (Button) findViewById(R.id.buttonAgendaCancelar);

        // set a listener to cancel button
        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão cancelar.");
                // Cancel writes nothing and leaves by the same path as a successful change.
                voltar();
            }
        });
    }

    /**
     * This only delegates to Activity; no resources are released here.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // ============================================================
    // inicio de codigo referente ao tempo limite de inatividade.
    // ============================================================
    /**
     * @see android.app.Activity#onUserInteraction()
     */
    @Override
    public void onUserInteraction()
    {
        // Android calls this for key, touch and trackball input, so any interaction on this screen
        // restarts the inactivity countdown.
        super.onUserInteraction();
        //============================================================
        // Resetar o tempo
        //============================================================
        timeout.reiniciar(this);
        //============================================================
        //============================================================
    }
    // ============================================================
    // final de codigo referente ao tempo limite de inatividade.
    // ============================================================

    @Override
    public void onBackPressed()
    {
        // The system Back key is routed through voltar, so it opens the settings screen explicitly
        // instead of only popping this one.
        Log.v(TAG, "Clicou em voltar.");
        voltar();
    }

    /**
     * define ações para voltar
     */
    protected void voltar()
    {
        // The settings activity is started first and this one is then finished, so Back from
        // settings does not return to the password form.
        startActivity(new Intent(this, ConfiguracoesSistemaActivity.class));
        finish();
    }

    /**
     * display an alert
     *
     * @param title the title of alert
     * @param msg   the message of alert
     */
    private void alert(String title, String msg)
    {
        // The dialog is not blocking: show returns at once and the caller keeps running. The
        // neutral OK button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title);
        bld.setMessage(msg);
        bld.setNeutralButton("OK", null);
        bld.show();
    }
}
