/*
 * Builds the user list tab: onAttach keeps the host CadastroUsuarios activity, onCreate registers
 * an event whose getter hands it this tab's ListView, and onCreateView inflates the layout once
 * and asks the activity to fill the list.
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
import android.widget.ListView;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

public class CadastroUsuariosProcurarFragment extends Fragment{
    private Handler handler;
    private Context context;
    private CadastroUsuarios cadastroUsuarios;
    private View viewTab;
    private DataBaseManager db;

    //Components
    private ListView listUser;


    public CadastroUsuariosProcurarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The getter returns null until onCreateView has found the ListView.
        cadastroUsuarios.setCadastroUsuariosProcurarFragmentEvent(new CadastroUsuarios.CadastroUsuariosProcurarFragmentEvent() {

            @Override
            public ListView getListUser() {
                return listUser;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the same view, so the ListView the activity filled is kept.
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

        viewTab = View.inflate(context, R.layout.configuracoes_usuarios_list, null);
        listUser = (ListView)viewTab.findViewById(R.id.listViewUsuarios);

        // Comes after listUser is assigned, so the activity's getter returns the list it must
        // fill.
        cadastroUsuarios.popularLista( null);

        return viewTab;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        cadastroUsuarios = (CadastroUsuarios) activity;
    }
}
