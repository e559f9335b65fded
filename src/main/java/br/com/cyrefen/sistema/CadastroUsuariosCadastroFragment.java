/*
 * Builds the user data tab (login, password, name, seller spinner, radio group) and hands its
 * widgets to the host CadastroUsuarios activity through an event object whose getters return this
 * fragment's fields. onAttach stores the activity, onCreate registers the event, and onCreateView
 * inflates the layout once, wires the seller spinner, asks the activity to fill it, then loads the
 * record and, in any mode other than 1, shows it on tabs 1 and 3. Choosing a seller is checked
 * against the database, and a seller already linked to another user is refused with an alert.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Usuario;
import br.com.cyrefen.database.DataBaseManager;

import java.util.Map;

public class CadastroUsuariosCadastroFragment extends Fragment{

    private Handler handler;
    private Context context;
    /**
     * Host activity, set in onAttach; every other method here depends on it, and the cast throws
     * ClassCastException if the host is another activity type.
     */
    private CadastroUsuarios cadastroUsuarios;
    private View viewTab;
    private DataBaseManager db;

    //Componentes relacionados a view
    private EditText editTextUserLogin;
    private EditText editTextUserSenha;
    private EditText editTextUserNome;
    private Spinner spinnerVendedor;
    private RadioGroup radioGroupIdfantasiaNmRazao;


    public static final String TAG = "CadUsuariosCadFragment";

    public CadastroUsuariosCadastroFragment() {
    }

    /**
     * Runs after onAttach, so cadastroUsuarios is already set; the getters read the fields at call
     * time and return null until onCreateView assigns them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cadastroUsuarios.setCadastroUsuariosCadastroFragmentEvent(new CadastroUsuarios.CadastroUsuariosCadastroFragmentEvent() {
            @Override
            public Spinner getSpinnerVendedor() {
                return spinnerVendedor;
            }

            @Override
            public RadioGroup getRadioGroupIdfantasiaNmRazao() {
                return radioGroupIdfantasiaNmRazao;
            }

            @Override
            public EditText getEditTextUserSenha() {
                return editTextUserSenha;
            }

            @Override
            public EditText getEditTextUserNome() {
                return editTextUserNome;
            }

            @Override
            public EditText getEditTextUserLogin() {
                return editTextUserLogin;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once inflated, the same view is returned on later calls, keeping the widgets and the
        // field references the activity reaches through the event.
        if(viewTab != null){
            return viewTab;
        }

        if(db == null){
            db = DataBaseManager.getDb();
        }

        if(handler == null){
            handler = new Handler();
        }

        if(context == null){
            context = container.getContext();
        }

        viewTab = View.inflate(context, R.layout.configuracoes_usuarios, null);

        spinnerVendedor = (Spinner)viewTab.findViewById(R.id.spinnerVendedor);
        spinnerVendedor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // True while a selection is being handled, so any selection event arriving during that
            // time is ignored; it is flipped back at the end.
            private boolean editando = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.v(TAG, "Spinner vendedor posição "+pos+".");
                if(editando){
                }else{
                    editando = !editando;

                    //Mnvendedor selecionado
                    String mnVendedor = parent.getItemAtPosition(pos).toString();

                    // With no loaded user row the seller is assigned directly; otherwise the
                    // user's current seller code is compared with the chosen one.
                    if(cadastroUsuarios.getCursor().getCount()!=0){
                        int userCdVendedor = cadastroUsuarios.getCursor().getInt(cadastroUsuarios.getCursor().getColumnIndex(Usuario.CDVENDEDOR));
                        // The lookup key is the position followed by the display text, e.g.
                        // position 2 and "ABC" give "2ABC"; if the map has no such key nothing
                        // happens.
                        String key = String.valueOf(pos) + mnVendedor;
                        Map<String, Integer> cdVendedores = (Map<String, Integer>)cadastroUsuarios.getBundleValores().getSerializable(CadastroUsuarios.cdvendedores);
                        if(cdVendedores.containsKey(key)){
                            int cdVendedorKey = cdVendedores.get(key);
                            // Only a change of seller needs checking; reselecting the user's own
                            // seller leaves everything as it is.
                            if(userCdVendedor!=cdVendedorKey){
                                SQLiteDatabase sql = null;
                                Cursor cursor = null;
                                try{
                                    sql = db.getReadableDatabase();
                                    sql.beginTransaction();

                                    String sqlLoadUserCdvendedor = Usuario.TABELA;
                                    String[] colunsLoadUserCdvendedor = new String[]{ Usuario.CODIGO};
                                    String whereUserCdvendedor = Usuario.CDVENDEDOR+"="+String.valueOf(cdVendedorKey);
                                    cursor = sql.query(sqlLoadUserCdvendedor, colunsLoadUserCdvendedor, whereUserCdvendedor, null,null,null,null);

                                    // Any existing user row with that seller code means the seller
                                    // is taken: the user is warned and the spinner goes back to
                                    // position 0.
                                    if(cursor.getCount()!=0){//vendedor já possui um usuário
                                        cadastroUsuarios.alert("Alerta:", "Este vendedor já possui um usuário.");
                                        spinnerVendedor.setSelection(0);
                                    }else{
                                        cadastroUsuarios.setUserOnVendedor(mnVendedor);
                                    }
                                    sql.setTransactionSuccessful();
                                }catch (Exception e){
                                    Log.e(CadastroUsuarios.TAG, e.getMessage(), e);
                                }finally {
                                    // Runs on success and failure alike, closing the cursor and
                                    // ending the transaction; exceptions are only logged.
                                    db.closeCursor(cursor);
                                    db.endTransaction(sql);
                                }
                            }
                        }//if, não acho o vendedor
                    }else{
                        cadastroUsuarios.setUserOnVendedor(mnVendedor);
                    }

                    editando = !editando;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cadastroUsuarios.populateSpinnerVendedores(false, false);


        // Assigned before obterRegistro and the tab display calls below, so the activity's getters
        // return these widgets rather than null.
        editTextUserLogin = (EditText)viewTab.findViewById(R.id.editTextUserLogin);
        editTextUserSenha = (EditText)viewTab.findViewById(R.id.editTextUserSenha);
        editTextUserNome = (EditText)viewTab.findViewById(R.id.editTextUserNome);
        radioGroupIdfantasiaNmRazao = (RadioGroup)viewTab.findViewById(R.id.radioGroupIdfantasiaNmRazao);

        cadastroUsuarios.obterRegistro(null);

        // Any mode value other than 1 in the activity's bundle shows the loaded record on tabs 1
        // and 3.
        if( cadastroUsuarios.getBundleValores().getInt(CadastroUsuarios.insertUpdateDelete)!= 1) {
            cadastroUsuarios.visualizarRegistroTab1();
            cadastroUsuarios.visualizarRegistroTab3();
        }

        return viewTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        cadastroUsuarios = (CadastroUsuarios) activity;
    }
}
