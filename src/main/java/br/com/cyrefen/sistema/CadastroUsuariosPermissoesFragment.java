/*
 * Builds the permissions tab with three checkboxes and a default company spinner, and exposes them
 * to the host CadastroUsuarios activity through an event registered in onCreate. The activity is
 * captured in onAttach, which runs before onCreate; onCreateView inflates the layout only once,
 * fills the spinner from a string list kept in the activity's bundle, then asks the activity to
 * show the record on tab 3.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

import java.util.List;

public class CadastroUsuariosPermissoesFragment extends Fragment{

    //Variáveis de contexto.
    private CadastroUsuarios cadastroUsuarios;
    private DataBaseManager db;
    private Context context;
    private Handler handler;
    private View viewTab;

    //Componentes relacionados à view.
    private CheckBox checkBoxAlteraCondPgto;
    private CheckBox checkBoxAlteraCondPgtoComFatAtraso;
    private CheckBox checkBoxVendTodosClientes;
    private Spinner spinnerEmpresaPadrao;

    public CadastroUsuariosPermissoesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The getters return the current fields, which are null until onCreateView has run.
        cadastroUsuarios.setCadastroUsuariosPermissoesFragmentEvent(new CadastroUsuarios.CadastroUsuariosPermissoesFragmentEvent() {

            @Override
            public Spinner getSpinnerEmpresaPadrao() {
                return spinnerEmpresaPadrao;
            }

            @Override
            public CheckBox getCheckBoxVendTodosClientes() {
                return checkBoxVendTodosClientes;
            }

            @Override
            public CheckBox getCheckBoxAlteraCondPgtoComFatAtraso() {
                return checkBoxAlteraCondPgtoComFatAtraso;
            }

            @Override
            public CheckBox getCheckBoxAlteraCondPgto() {
                return checkBoxAlteraCondPgto;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the first inflated view keeps the widgets, and their checked states, the same
        // across calls.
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

        viewTab = View.inflate(context, R.layout.configuracoes_usuarios_permissoes, null);
        checkBoxAlteraCondPgto = (CheckBox)viewTab.findViewById(R.id.checkBoxAlteraCondPgto);
        checkBoxAlteraCondPgtoComFatAtraso = (CheckBox)viewTab.findViewById(R.id.checkBoxAlteraCondPgtoComFatAtraso);
        checkBoxVendTodosClientes = (CheckBox)viewTab.findViewById(R.id.checkBoxVendTodosClientes);
        spinnerEmpresaPadrao = (Spinner)viewTab.findViewById(R.id.spinnerEmpresaPadrao);
        // Items come from the List<String> stored under the empresapadrao key of the activity's
        // bundle, shown with the platform's simple spinner item layout.
        ArrayAdapter<String> spinnerEmpresaPadraoAdapter =  new  ArrayAdapter<String> (context,
                android.R.layout.simple_spinner_item, (List<String>) (cadastroUsuarios.getBundleValores().getSerializable(CadastroUsuarios.empresapadrao)));
        spinnerEmpresaPadrao.setAdapter(spinnerEmpresaPadraoAdapter);

        // Called after every widget is assigned and the spinner has its adapter, so the activity
        // finds them through the getters when it fills this tab.
        cadastroUsuarios.visualizarRegistroTab3();

        return viewTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        cadastroUsuarios = (CadastroUsuarios) activity;
    }
}
