/*
 * Dialog that lists the bases available on the FTP server and downloads the one the user taps. The
 * constructor shows the dialog at once, and onCreate starts BuscarBases with an indeterminate bar
 * spinning until its callback fills the list or, on null, shows a toast and closes the dialog.
 * Tapping a base name opens a modal progress dialog and calls BaixarBase; on success the
 * downloaded file name goes to OnSuccess, and the dialog closes after any outcome.
 */
package br.com.cyrefen.sistema;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.servicos.BaseFTPBackgroundManager;
import br.com.cyrefen.servicos.BaseFTPBackgroundManager.BaixarBaseCallback;
import br.com.cyrefen.servicos.BaseFTPBackgroundManager.Base;
import br.com.cyrefen.servicos.BaseFTPBackgroundManager.BuscarBasesCallback;
import br.com.cyrefen.utils.Utils;

import java.util.ArrayList;

public class BasesFTPDialog extends Dialog{

	private Button buttonCancelar;
	private ListView listView;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	
	private OnSuccess onSuccess;
	
	private Context parent;
	
	public BasesFTPDialog(Context context, OnSuccess onSuccess) {
		super(context);
		this.onSuccess  = onSuccess;
		parent = context;
		// show() runs onCreate, so both fields must be assigned before it, as they are above.
		show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Selecione uma base da Nuvem");
		// Not cancelable, so the dialog closes only through Cancelar or the FTP callbacks.
		setCancelable(false);
		
		setContentView(R.layout.bases_ftp_dialog);
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar_bases_ftp);
		progressBar.setIndeterminate(true);
		
		listView = (ListView) findViewById(R.id.list_view_bases_ftp);
		
		// Created once and reused by every download click.
		progressDialog = new ProgressDialog(parent);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		
		BaseFTPBackgroundManager.BuscarBases(new BuscarBasesCallback() {
			@Override
			public void execute(ArrayList<Base> bases) {
				if(bases == null){
					Utils.toastDC(parent, "Não foi possível se conectar ao servidor FTP", Toast.LENGTH_LONG).show();
					dismiss();
				} else {
					listView.setAdapter(new BasesFTPAdapter(parent, bases, new OnCickItemList()));
				}
				progressBar.setIndeterminate(false);
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
		
		buttonCancelar = (Button) findViewById(R.id.button_cancelar_bases_ftp);
		buttonCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Inflates a new row on every getView call, ignoring convertView.
	 */
	private static class BasesFTPAdapter extends BaseAdapter {

		public interface OnClickItem{
			public void execute(Base base, int pos);
		}
		
		ArrayList<Base> bases;
		Context parent;
		
		OnClickItem onClickItem = null;
		
		public BasesFTPAdapter(Context parent, ArrayList<Base> bases, OnClickItem onClickItem){
			this.parent = parent;
			this.bases = bases;
			this.onClickItem  = onClickItem;
		}
		@Override
		public int getCount() {
			return bases.size();
		}

		@Override
		public Base getItem(int position) {
			return bases.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.bases_ftp_listview_row, parent, false);
			
			TextView baseTextView = (TextView) convertView.findViewById(R.id.base_text_view);
			TextView baseDataTextView = (TextView) convertView.findViewById(R.id.base_data_text_view);
			
			final String arquivo = bases.get(position).arquivo;
			String[] split  = arquivo.split(arquivo.contains("@") ? "@" : "_");
			
			baseTextView.setText(split[0]);
			baseDataTextView.setText(bases.get(position).data);
			
			// Only the name text reacts to taps, not the whole row.
			baseTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onClickItem != null) {
						onClickItem.execute(bases.get(position), position);
					}
				}
			});
			
			return convertView;
		}
	}
	
	public class OnCickItemList implements BasesFTPAdapter.OnClickItem {
		public OnCickItemList(){
		}
		@Override
		public void execute(Base base, int position) {
			final ProgressDialog pd = progressDialog;
			pd.setMessage("Baixando...");
			pd.show();
			final String arquivo = base.arquivo;
			BaseFTPBackgroundManager.BaixarBase(arquivo, new BaixarBaseCallback() {
				@Override
				public void execute(String error, String arquivoBase) {
					// A null error means success; the dialog closes either way.
					if(error == null){
						onSuccess.execute(arquivoBase);
					} else {
						Utils.toastDC(parent, error, Toast.LENGTH_LONG).show();
					}
					pd.dismiss();
					dismiss();
				}
			});
		}
	}
	
	public interface OnSuccess{
		public void execute(String base);
	}
}
