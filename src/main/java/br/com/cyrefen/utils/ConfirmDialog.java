package br.com.cyrefen.utils;

import android.content.Context;

import br.com.zenvatec.androidtools.dialogs.ConfirmationDialog;

/**
 * Diálogo de confirmação sim/não. Quem usa cria uma subclasse anônima com as ações de cada botão
 * e chama show(). Os dois botões fecham o diálogo.
 */
public abstract class ConfirmDialog extends ConfirmationDialog implements
		ConfirmationDialog.OnClickYesOption, ConfirmationDialog.OnClickNoOption {

	public static final String TAG = "ConfirmDialog";

	public ConfirmDialog(Context context, String msg, String buttonYes, String buttonNo) {
		super(context, msg, buttonYes, buttonNo);
		setOnClickYesOption(this);
		setOnClickNoOption(this);
	}

	/**
	 * Executado ao clicar no botão de confirmação (buttonYes).
	 */
	@Override
	public abstract void yesOption();

	/**
	 * Executado ao clicar no botão de negação (buttonNo).
	 */
	@Override
	public abstract void noOption();
}
