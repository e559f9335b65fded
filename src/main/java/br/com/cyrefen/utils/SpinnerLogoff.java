package br.com.cyrefen.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

/**
 * Diálogo para escolher o tempo de inatividade até o logoff automático. A opção escolhida é
 * entregue pela posição (0 a 10, ver OPCOES) à Activity que abriu o diálogo, que deve implementar
 * numLogoffListener.
 */
public class SpinnerLogoff extends DialogFragment {

	public static final String TAG = "SpinnerLogoff";

	/**
	 * Posições na ordem usada pela ADMDATA.TIMEOUTLOGOFF: 0, 1, 2, 3, 5, 10, 15, 20, 30, 45 e 60
	 * minutos.
	 */
	private static final String[] OPCOES = {"Nunca", "1 minuto", "2 minutos", "3 minutos",
			"5 minutos", "10 minutos", "15 minutos", "20 minutos", "30 minutos", "45 minutos",
			"60 minutos"};

	private static final String SPINNER_LOGOFF_NUM = "spinnerLogoffNum";

	public interface numLogoffListener {
		void onFinishSpinnerLogoff(int numLogoff);
	}

	private int spinnerLogoffNum = 0;

	/**
	 * Posição marcada ao abrir o diálogo.
	 */
	public void setSpinnerLogoffNum(int spinnerLogoffNum) {
		this.spinnerLogoffNum = spinnerLogoffNum;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			spinnerLogoffNum = savedInstanceState.getInt(SPINNER_LOGOFF_NUM, spinnerLogoffNum);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Logoff do usuário");
		builder.setSingleChoiceItems(OPCOES, spinnerLogoffNum, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v(TAG, "Selecionou a opção " + OPCOES[which] + ".");
				spinnerLogoffNum = which;
				((numLogoffListener) getActivity()).onFinishSpinnerLogoff(which);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancelar", null);
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SPINNER_LOGOFF_NUM, spinnerLogoffNum);
	}
}
