/*
 * Shows a menu of buttons that each open another screen or a dialog, picking a fuller layout when
 * the system property "codUsuarioLogado" equals "0". onCreateView inflates one of two layouts,
 * finds the buttons it uses and registers the fragment itself as their single click listener.
 * onClick then dispatches on the clicked view's id. Eight of the nine cases finish the hosting
 * activity and then start their target activity, six of them adding the integer extra
 * "OutrosFragment.fragmento" set to 1. The restructure-clients case only constructs a dialog and
 * leaves the host running.
 */
package br.com.cyrefen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.cyrefen.R;
import br.com.cyrefen.importexportdados.ImportServiceConfigActivity;
import br.com.cyrefen.operacional.ExpRelatorioDePedidosActivity;
import br.com.cyrefen.sistema.ConfiguracoesSistemaActivity;
import br.com.cyrefen.sistema.ExecutarSQL;
import br.com.cyrefen.sistema.ExportaBancoDeDados;
import br.com.cyrefen.sistema.LogViewActivity;
import br.com.cyrefen.sistema.ReestruturarClientesDialog;

public class OutrosFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag shared by the trace written in every onClick case.
     */
    public static final String TAG = "OutrosFragment";
    private View view;
    private Button btnConfig;
    /**
     * Looked up only in the master layout, so it stays null when the standard layout is inflated.
     */
    private Button btnExecutor;
    private Button btnExportar;
    private Button btnImportar;
    private Button btnImportarAuto;
    private Button btnVisualizar;
    private Button btnLogView;
    /**
     * Like btnExecutor, assigned only in the master branch of onCreateView.
     */
    private Button btnReestruturarClientes;
    private Button btnExportarRelatorioDePedidos;
    /**
     * Recomputed on every onCreateView call by the assignment inside its if condition.
     */
    private boolean master = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The single "=" stores the comparison in master and then tests it. Calling equals on the
        // literal handles an unset property: getProperty returns null, the result is false, and
        // the standard layout is used.
        if (master = "0".equals(System.getProperty("codUsuarioLogado"))) {
            // Every one of the nine ids below must exist in this layout, otherwise findViewById
            // returns null and the following setOnClickListener throws a NullPointerException.
            view = inflater.inflate(R.layout.outros_fragment_master, container, false);

            btnImportar = (Button) view.findViewById(R.id.btn_importar);
            btnImportarAuto = (Button) view.findViewById(R.id.btn_importar_auto);
            btnExportar = (Button) view.findViewById(R.id.btn_exportar);
            btnVisualizar = (Button) view.findViewById(R.id.btn_visu_dados);
            btnConfig = (Button) view.findViewById(R.id.btn_config);
            btnExecutor = (Button) view.findViewById(R.id.btn_executor);
            btnLogView = (Button) view.findViewById(R.id.btn_logview);
            btnReestruturarClientes = (Button) view.findViewById(R.id.btn_reestruturar_clientes);
            btnExportarRelatorioDePedidos = (Button) view.findViewById(R.id.btn_exportar_relatorio_de_pedidos);

            btnImportar.setOnClickListener(this);
            btnImportarAuto.setOnClickListener(this);
            btnExportar.setOnClickListener(this);
            btnVisualizar.setOnClickListener(this);
            btnConfig.setOnClickListener(this);
            btnExecutor.setOnClickListener(this);
            btnLogView.setOnClickListener(this);
            btnReestruturarClientes.setOnClickListener(this);
            btnExportarRelatorioDePedidos.setOnClickListener(this);

        } else {
            // Only seven buttons are wired here; the SQL executor and restructure-clients buttons
            // are not looked up, so their onClick cases can only be reached from the master
            // layout.
            view = inflater.inflate(R.layout.outros_fragment, container, false);

            btnImportar = (Button) view.findViewById(R.id.btn_importar);
            btnImportarAuto = (Button) view.findViewById(R.id.btn_importar_auto);
            btnExportar = (Button) view.findViewById(R.id.btn_exportar);
            btnVisualizar = (Button) view.findViewById(R.id.btn_visu_dados);
            btnConfig = (Button) view.findViewById(R.id.btn_config);
            btnLogView = (Button) view.findViewById(R.id.btn_logview);
            btnExportarRelatorioDePedidos = (Button) view.findViewById(R.id.btn_exportar_relatorio_de_pedidos);

            btnImportar.setOnClickListener(this);
            btnImportarAuto.setOnClickListener(this);
            btnExportar.setOnClickListener(this);
            btnVisualizar.setOnClickListener(this);
            btnConfig.setOnClickListener(this);
            btnLogView.setOnClickListener(this);
            btnExportarRelatorioDePedidos.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // All buttons share this one listener, so the view id alone decides which screen opens.
        switch (v.getId()) {
            case R.id.btn_importar:
                Log.v(TAG, "Clicou no botão importar.");
                Intent it8 = new Intent(getActivity(), ImportaDadosTabActivity.class);
                // Carries the integer 1 to the opened screen; the automatic-import and
                // order-report cases start their targets without this extra.
                it8.putExtra("OutrosFragment.fragmento", 1);
                // finish() only schedules the host's teardown, so the fragment is still attached
                // when startActivity runs on the next line.
                getActivity().finish();
                startActivity(it8);
                break;
            case R.id.btn_importar_auto:
                Log.v(TAG, "Clicou no botão importar automático.");
                Intent itAuI = new Intent(getActivity(), ImportServiceConfigActivity.class);
                getActivity().finish();
                startActivity(itAuI);
                break;
            case R.id.btn_exportar:
                Log.v(TAG, "Clicou no botão exportar.");
                Intent it9 = new Intent(getActivity(), ExportaBancoDeDados.class);
                it9.putExtra("OutrosFragment.fragmento", 1);
                getActivity().finish();
                startActivity(it9);
                break;
            case R.id.btn_exportar_relatorio_de_pedidos:
                Log.v(TAG, "Clicou no botão exp. rel. pedidos");
                Intent it9dsad = new Intent(getActivity(), ExpRelatorioDePedidosActivity.class);
                getActivity().finish();
                startActivity(it9dsad);
                break;
            case R.id.btn_visu_dados:
                Log.v(TAG, "Clicou no botão visualizar dados.");
                Intent it3 = new Intent(getActivity(), MenuVisualDados.class);
                it3.putExtra("OutrosFragment.fragmento", 1);
                getActivity().finish();
                startActivity(it3);
                break;
            case R.id.btn_config:
                Log.v(TAG, "Clicou no botão configurações.");
                Intent itmas = new Intent(getActivity(), ConfiguracoesSistemaActivity.class);
                itmas.putExtra("OutrosFragment.fragmento", 1);
                getActivity().finish();
                startActivity(itmas);
                break;
            case R.id.btn_executor:
                Log.v(TAG, "Clicou no botão sql executor.");
                Intent dfdf = new Intent(getActivity(), ExecutarSQL.class);
                dfdf.putExtra("OutrosFragment.fragmento", 1);
                getActivity().finish();
                startActivity(dfdf);
                break;
            case R.id.btn_logview:
                Log.v(TAG, "Clicou no botão visualizar log.");
                Intent it8dgfg = new Intent(getActivity(), LogViewActivity.class);
                it8dgfg.putExtra("OutrosFragment.fragmento", 1);
                getActivity().finish();
                startActivity(it8dgfg);
                break;
            case R.id.btn_reestruturar_clientes:
                Log.v(TAG, "Clicou no botão reestrutura clientes");
                // The dialog is built with the fragment's context and no reference to it is kept;
                // unlike the other cases, the host activity is not finished.
                new ReestruturarClientesDialog(getContext());
                break;
            // Clicks from any other view id are ignored.
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
