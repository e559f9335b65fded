/*
 * Lets the user choose a period of orders to keep, remembered under the key periodoRemoverPedidos,
 * and remove older orders right away after confirming. Each period has a radio button, a tappable
 * row that checks it, and an image button that starts a removal with a numeric code. onResume
 * loads the stored code into the radio buttons, and onBackPressed writes the checked one back,
 * using the same codes 0 to 5. Any user interaction restarts the TimeOut instance obtained in
 * onCreate.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dialogs.ConfirmationDialog;
import br.com.zenvatec.androidtools.utils.PersistMap;

public class ConfiguracoesSistemaRemoverPedidos extends Activity {

    /**
     * Kept as fields because onResume and onBackPressed read and set them outside onCreate.
     */
    private RadioButton radioButton30dias = null;
    private RadioButton radioButton3meses = null;
    private RadioButton radioButton6meses = null;
    private RadioButton radioButton9meses = null;
    private RadioButton radioButton1ano = null;
    private RadioButton radioButtonNenhum = null;

    private TimeOut timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.configuracoes_sistema_remover_pedidos);

        timeout = TimeOut.getInstancia(this);

        radioButton30dias = (RadioButton) findViewById(R.id.radioButton30dias);
        radioButton3meses = (RadioButton) findViewById(R.id.radioButton3meses);
        radioButton6meses = (RadioButton) findViewById(R.id.radioButton6meses);
        radioButton9meses = (RadioButton) findViewById(R.id.radioButton9meses);
        radioButton1ano = (RadioButton) findViewById(R.id.radioButton1ano);
        radioButtonNenhum = (RadioButton) findViewById(R.id.radioButtonNenhum);


        final RadioGroup radioGroup30dias = (RadioGroup) findViewById(R.id.radioGroup30dias);
        final RadioGroup radioGroup3meses = (RadioGroup) findViewById(R.id.radioGroup3meses);
        final RadioGroup radioGroup6meses = (RadioGroup) findViewById(R.id.radioGroup6meses);
        final RadioGroup radioGroup9meses = (RadioGroup) findViewById(R.id.radioGroup9meses);
        final RadioGroup radioGroup1ano = (RadioGroup) findViewById(R.id.radioGroup1ano);
        final RadioGroup radioGroupNenhum = (RadioGroup) findViewById(R.id.radioGroupNenhum);

        // Each radio button is checked through its own RadioGroup, so RadioGroup's own exclusion
        // cannot span them; the six groups are handed together to this helper.
        Utils.getUncheckOnCheckOtherItem(new RadioGroup[]{radioGroup30dias, radioGroup3meses, radioGroup6meses,
                radioGroup9meses, radioGroup1ano, radioGroupNenhum});

        final LinearLayout linearLayout30dias = (LinearLayout) findViewById(R.id.linearLayout30dias);
        final LinearLayout linearLayout3meses = (LinearLayout) findViewById(R.id.linearLayout3meses);
        final LinearLayout linearLayout6meses = (LinearLayout) findViewById(R.id.linearLayout6meses);
        final LinearLayout linearLayout9meses = (LinearLayout) findViewById(R.id.linearLayout9meses);
        final LinearLayout linearLayout1ano = (LinearLayout) findViewById(R.id.linearLayout1ano);
        final LinearLayout linearLayoutNenhum = (LinearLayout) findViewById(R.id.linearLayoutNenhum);

        // Tapping anywhere on a row checks that row's radio button through its group.
        linearLayout30dias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup30dias.check(R.id.radioButton30dias);
            }
        });

        linearLayout3meses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup3meses.check(R.id.radioButton3meses);
            }
        });

        linearLayout6meses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup6meses.check(R.id.radioButton6meses);
            }
        });

        linearLayout9meses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup9meses.check(R.id.radioButton9meses);
            }
        });

        linearLayout1ano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroup1ano.check(R.id.radioButton1ano);
            }
        });

        linearLayoutNenhum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroupNenhum.check(R.id.radioButtonNenhum);
            }
        });

        ImageButton imageButton30dias = (ImageButton) findViewById(R.id.imageButton30dias);
        ImageButton imageButton3meses = (ImageButton) findViewById(R.id.imageButton3meses);
        ImageButton imageButton6meses = (ImageButton) findViewById(R.id.imageButton6meses);
        ImageButton imageButton9meses = (ImageButton) findViewById(R.id.imageButton9meses);
        ImageButton imageButton1ano = (ImageButton) findViewById(R.id.imageButton1ano);
        ImageButton imageButtonTodos = (ImageButton) findViewById(R.id.imageButtonTodos);

        // The remove-all button stays visible only when the system property codUsuarioLogado is
        // exactly "0". A missing property also hides it. INVISIBLE keeps the button's space in the
        // layout.
        String codUsuarioLogado = System.getProperty("codUsuarioLogado");
        if (codUsuarioLogado == null || !"0".equals(codUsuarioLogado)) {
            imageButtonTodos.setVisibility(View.INVISIBLE);
        }

        // The codes 1 to 5 passed by these buttons are the same ones persisted for the matching
        // radio buttons, ordered from 30 days to 1 year.
        imageButton30dias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "Remover todos os registros de pedidos mantendo os dos últimos 30 dias?";
                showConfirmRemoverPedidos(msg, 1);
            }
        });

        imageButton3meses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "Remover todos os registros de pedidos mantendo os dos últimos 3 meses?";
                showConfirmRemoverPedidos(msg, 2);
            }
        });

        imageButton6meses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "Remover todos os registros de pedidos mantendo os dos últimos 6 meses?";
                showConfirmRemoverPedidos(msg, 3);
            }
        });

        imageButton9meses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "Remover todos os registros de pedidos mantendo os dos últimos 9 meses?";
                showConfirmRemoverPedidos(msg, 4);
            }
        });

        imageButton1ano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "Remover todos os registros de pedidos mantendo os dos últimos 1 ano?";
                showConfirmRemoverPedidos(msg, 5);
            }
        });

        imageButtonTodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "Remover todos os pedidos?";
                // Here 0 asks for removal of all orders, while a stored period of 0 selects
                // radioButtonNenhum. The same number has different roles in the two places.
                showConfirmRemoverPedidos(msg, 0);
            }
        });
    }

    /**
     * Nothing is removed unless the user picks "Sim". The listener uses the code captured from the
     * clicked button.
     */
    private void showConfirmRemoverPedidos(final String msg, final int opcao) {
        final ConfirmationDialog confirmationDialog = new ConfirmationDialog(this, msg, "Sim", "Não");
        confirmationDialog.setOnClickYesOption(new ConfirmationDialog.OnClickYesOption() {
            @Override
            public void yesOption() {
                removerPedidos(opcao);
            }
        });
        confirmationDialog.show();
    }

    private void removerPedidos(int opcao) {
        // A false result shows an alert dialog, and true shows a short toast.
        if (!Utils.removerPedidos(opcao, false)) {
            br.com.zenvatec.androidtools.utils.Utils.alert(this, "Não foi possível remover os pedidos no período selecionado.");
        } else {
            Utils.toastDC(this, "Pedidos removidos", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PersistMap persist = new PersistMap(DataBaseManager.getDb());

        // A missing key falls back to "0", which checks the Nenhum button. A stored text that is
        // not an integer makes parseInt throw NumberFormatException.
        int opcao = Integer.parseInt(persist.getValue("periodoRemoverPedidos", String.valueOf(0)));

        // For example, a stored "3" checks the 6 months button.
        switch (opcao) {
            case 1:
                radioButton30dias.setChecked(true);
                break;
            case 2:
                radioButton3meses.setChecked(true);
                break;
            case 3:
                radioButton6meses.setChecked(true);
                break;
            case 4:
                radioButton9meses.setChecked(true);
                break;
            case 5:
                radioButton1ano.setChecked(true);
                break;
            default:
                radioButtonNenhum.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The choice is saved only here, on the back key. Leaving the screen any other way keeps
        // the previously stored value.
        PersistMap persist = new PersistMap(DataBaseManager.getDb());

        // The checks are separate ifs, so if several buttons were checked, the last one tested
        // wins. If none is checked, no value is put before save.
        if (radioButton30dias.isChecked()) {
            persist.put("periodoRemoverPedidos", String.valueOf(1));
        }
        if (radioButton3meses.isChecked()) {
            persist.put("periodoRemoverPedidos", String.valueOf(2));
        }
        if (radioButton6meses.isChecked()) {
            persist.put("periodoRemoverPedidos", String.valueOf(3));
        }
        if (radioButton9meses.isChecked()) {
            persist.put("periodoRemoverPedidos", String.valueOf(4));
        }
        if (radioButton1ano.isChecked()) {
            persist.put("periodoRemoverPedidos", String.valueOf(5));
        }
        if (radioButtonNenhum.isChecked()) {
            persist.put("periodoRemoverPedidos", String.valueOf(0));
        }

        persist.save();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event restarts the timer of the TimeOut instance.
        timeout.reiniciar(this);
    }
}
