/*
 * Looks up a client by code and shows its observation text in an alert. It shows a notice instead
 * when that text is empty, and an error alert when no client is found.
 */
package br.com.cyrefen.utils;

import android.content.Context;

import br.com.cyrefen.bean.Cliente;

public class ObservacoesClienteAlert {
	
	public static void Open(Context context, int cdCliente){
		Cliente cl = new Cliente();
		if(cl.findById(cdCliente)){
			// Stored "/|" sequences become line breaks, and a null observation counts as empty.
			String OB = (cl.getDsobservacao() != null) ? cl.getDsobservacao().replace("/|", "\n") : "";
			if(OB.isEmpty())
				br.com.zenvatec.androidtools.utils.Utils.alert(context, "Observações do cliente", "Cliente sem observações cadastrada", null);
			else
				br.com.zenvatec.androidtools.utils.Utils.alert(context, "Observacoes do cliente", OB, null);
		}else{
			br.com.zenvatec.androidtools.utils.Utils.alert(context, "Erro", String.format("Não foi possível encontrar o cliente de código %d", cdCliente), null);
		}
	}

}
