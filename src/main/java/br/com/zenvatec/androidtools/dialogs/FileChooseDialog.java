package br.com.zenvatec.androidtools.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zenvatec.androidtools.R;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Subclasses receive the chosen file or directory through setPathFile. caminho holds the path as
 * segments, and its first element is always File.separator.
 */
public abstract class FileChooseDialog extends Dialog implements View.OnClickListener {

	public interface OnClickListenerCancel {
		public void cancel();
	}
	
	public class DCArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final LinkedList<String> values;
	 
		public DCArrayAdapter(Context context, LinkedList<String> values) {
			super(context, R.layout.file_choose_list, values);
			this.context = context;
			this.values = values;
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.file_choose_list, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.textViewItenMenuVisualizarDados);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewItenMenuVisualizarDados);
			textView.setText(values.get(position));
			
			String textoLbl = values.get(position);
			// Folder rows are recognised by name in diretoriosListados, which holds only the
			// directories of the current path. The ".." row is always shown as a folder.
			if (diretoriosListados.contains(textoLbl) || "..".equals(textoLbl.trim())) {
				imageView.setImageResource(folderIcon);
			} else {
				imageView.setImageResource(fileIcon);
			}
			return rowView;
		}
	}
	
	private LinkedList<String> caminho = null;
	private LinkedList<String> diretoriosListados = null;
	private String[] extencoes = null;
	private ListView listView = null;
	private TextView textViewCaminho = null;
	private Button buttonCancelar = null;
	private Button buttonOK = null;
	private Context context = null;
	// quando ativo, todo item clicado é tratado como diretório (navega para ele), arquivos não são listados
	// e o botão OK devolve para setPathFile o caminho atual
	private boolean directorySelectable = false; 
	
	private int folderIcon = R.drawable.ic_action_folder_light;
	private int fileIcon = R.drawable.ic_action_file_light;
	
	private FileChooseDialog.OnClickListenerCancel onClickListenerCancel = null;
	
	/**
	 * Cria o controle para escolher o arquivo ou o diretório
	 * 
	 * @param context
	 * @param title objeto R do id do titulo deste componente
	 * @param pathInit objeto R com o caminho inicial * 
	 * @param directorySelectable Indica que o diretório que ficar selecionado como sendo o caminho real deve
	 * 								ser devolvido para que se use em demais componentes
	 */
	public FileChooseDialog(Context context, int title,int pathInit, boolean directorySelectable) {
		super(context);
		init(context,context.getString(title), context.getString(pathInit),null, directorySelectable);
	}
	
	/**
	 * Cria o controle para escolher o arquivo ou o diretório
	 * 
	 * @param context
	 * @param title objeto R do id do titulo deste componente
	 * @param pathInit objeto R com o caminho inicial
	 * @param extensionFile extensões dos arquivos que podem ser exibidos
	 */
	public FileChooseDialog(Context context, int title,int pathInit, String[] extensionFile) {
		super(context);
		init(context,context.getString(title), context.getString(pathInit),extensionFile, false);
	}
	
	/**
	 * Cria o controle para escolher o arquivo ou o diretório
	 * 
	 * @param context
	 * @param title titulo deste componente
	 * @param pathInit caminho inicial
	 * @param directorySelectable Indica que o diretório que ficar selecionado como sendo o caminho real deve
	 * 								ser devolvido para que se use em demais componentes
	 */
	public FileChooseDialog(Context context, String title,String pathInit,boolean directorySelectable) {
		super(context);
		init(context,title, pathInit,null, directorySelectable);
	}
	
	/**
	 * Cria o controle para escolher o arquivo ou o diretório
	 * 
	 * @param context
	 * @param title titulo deste componente
	 * @param pathInit caminho inicial
	 * @param extensionFile extensões dos arquivos que podem ser exibidos
	 */
	public FileChooseDialog(Context context, String title,String pathInit, String[] extensionFile) {
		super(context);
		init(context,title, pathInit, extensionFile, false);
	}
	
	public void setFolderIcon(int folderIcon) {
		this.folderIcon = folderIcon;
	}
	
	public void setFileIcon(int fileIcon) {
		this.fileIcon = fileIcon;
	}
	
	public void init(Context context,String title,String pathInit,final String[] extensionFile, final boolean directorySelectable) {
		setContentView(R.layout.file_choose_dialog);
		setTitle(title);
		this.context = context;
		this.directorySelectable = directorySelectable;
		textViewCaminho = (TextView) findViewById(R.id.textViewCaminho);
		listView  = (ListView) findViewById(R.id.listViewDiretorios);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	 // -- a primeira opção é retornar ao diretório anterior -- 
	        	 if (position == 0) {
	        		 int tamAnterior = caminho.size();
	        		 // caminho always keeps at least the root separator, so at the root this click
	        		 // does nothing.
	        		 if (tamAnterior > 1) {
	        			 caminho.remove(tamAnterior - 1);
		        		 populateList();
	        		 }
	        		 return;
	        	 }
	        	 // --
	        	 String retSelecionado = parent.getItemAtPosition(position).toString();
	        	 
	        	 // In directorySelectable mode every click descends into the clicked entry. Only
	        	 // directories are listed in that mode.
	        	 if (diretoriosListados.contains(retSelecionado) || directorySelectable) {
	        		 caminho.add(retSelecionado);
	        		 populateList();
	        	 } else {
	        		 int tamanho = caminho.size();
	        		 String retorno = "";
	        		 // A separator goes only after non-blank text that does not already end with
	        		 // one. For example, ["/", "", "sdcard", "Download"] gives "/sdcard/Download".
	        		 for (int i=0; i < tamanho; i++) {
	        			 if (!retorno.trim().isEmpty() && !retorno.endsWith(File.separator)) {
	        				 retorno += File.separator;
	        			 }
	        			 retorno =  retorno + caminho.get(i);
	        		 }
	        		 
        			 setPathFile(retorno + File.separator + retSelecionado);
        			 
        			 // The dialog closes only after setPathFile has returned.
        			 fechar();
	        	 }
	         }
	    });
		
		caminho = new LinkedList<String>();
		diretoriosListados = new LinkedList<String>();
		
		// A null or blank initial path falls back to the external storage root.
		if (pathInit == null || "".equals(pathInit.trim())) {
			pathInit = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		// For an absolute path the first piece is empty: "/sdcard/x" splits into ["", "sdcard",
		// "x"]. Because the root is added first, a relative path such as "a/b" is read from the
		// root as "/a/b".
		String[] caminhoInicial = pathInit.split(File.separator);
		caminho.add(File.separator);
		for (int i=0; i < caminhoInicial.length; i++) {
			caminho.add(caminhoInicial[i]);
		}

		// The extension filter is ignored when directories are being selected.
		if (extensionFile != null && !directorySelectable) {
			extencoes = extensionFile;
		}
		// caminho, listView and textViewCaminho must all be set before the first listing.
		populateList();

		buttonCancelar = (Button) findViewById(R.id.buttonAgendaCancelar);
		buttonCancelar.setOnClickListener(this);
		
		buttonOK = (Button) findViewById(R.id.buttonAgendaOK);
		buttonOK.setOnClickListener(this);
		
		// Outside directorySelectable mode the OK button keeps its layout visibility, and a file
		// click is what returns a result.
		if (directorySelectable) {
			buttonOK.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The i++ / i-- pair looks ahead one index, so a separator is added only when another
		// segment follows. For example, ["/", "", "sdcard"] gives "/sdcard" with no trailing
		// separator.
		if (v == buttonOK) {
			int tamanho = caminho.size();
			StringBuilder retorno = new StringBuilder("");
			for (int i=0; i < tamanho; i++) {
				retorno.append(caminho.get(i));
				i++;
				if (i < tamanho && !retorno.toString().endsWith(File.separator)) {
					 retorno.append(File.separator);
				}
				i--;
			}
			setPathFile(retorno.toString());
		} else {
			// The optional cancel listener runs before the dialog is cancelled.
			if (onClickListenerCancel != null) {
				onClickListenerCancel.cancel();
			}
			cancel();
		}
		
		// Both OK and Cancel end by dismissing the dialog.
		fechar();
	}
	private void fechar() {
		dismiss();
	}
	
	/**
	 * Rebuilds the full path from caminho, shows it, and lists that directory. If listFiles()
	 * returns null (for example, the directory is unreadable), only ".." is listed.
	 */
	private void populateList() {
		int tamanho = caminho.size();
		String retorno = "";
		for (int i=0; i < tamanho; i++) {
			if (!retorno.trim().isEmpty() && !retorno.endsWith(File.separator)) {
				retorno += File.separator;
			}
			retorno =  retorno + caminho.get(i);
		}
		
		textViewCaminho.setText(retorno);
		
		File diretorio = new File(retorno);
		File[] listaArquivos = diretorio.listFiles();
		LinkedList<String> listaDir = new LinkedList<String>();
		listaDir.add("..");
		// apenas os diretórios do caminho atual devem ser considerados
		diretoriosListados.clear();
		if (listaArquivos != null) {
			for (File arquivo : listaArquivos) {
				String nome = arquivo.getName();
				if (arquivo.isDirectory()) {
					listaDir.add(nome);
					diretoriosListados.add(nome);
				} else {
					// Files are dropped entirely in directorySelectable mode. Otherwise they must
					// pass the extension filter.
					if (isExtencaoSelecionada(nome) && !directorySelectable) {
						listaDir.add(nome);
					}
				}
			}
		}
		// Plain String ordering, so it is case-sensitive and uppercase names come before lowercase
		// ones.
		Collections.sort(listaDir.subList(1, listaDir.size())); 
		Collections.sort(diretoriosListados);
		// A new adapter is built on every navigation.
		listView.setAdapter(new DCArrayAdapter(context, listaDir));
	}
	
	private boolean isExtencaoSelecionada(String arquivo) {
		if (extencoes == null) {
			// se não foi definido um filtro de extenções então todos são retornados
			return true;
		}
		
		for (String extencao : extencoes) {
			// This is a case-sensitive suffix match that does not need a dot, so "txt" also
			// matches "notatxt".
			if (arquivo.endsWith(extencao)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Define o comportamento quando o usuário clica no botão cancelar (Opcional)
	 * 
	 * @param onClickListenerCancel
	 */
	public void setOnClickListenerCancel(FileChooseDialog.OnClickListenerCancel onClickListenerCancel) {
		this.onClickListenerCancel = onClickListenerCancel;
	}
	
	/**
	 * Define que ao final da ação do usuário o sistema deve guardar na variável pathFile/arquivo ou
	 *  o diretório com seu caminho completo
	 * 
	 * @param path caminho completo
	 */
	public abstract void setPathFile(String path);
}
