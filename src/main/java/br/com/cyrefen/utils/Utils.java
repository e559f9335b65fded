package br.com.cyrefen.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.DescFlexProduto;
import br.com.cyrefen.bean.NFeMail;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.PedidoSequencia;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.R;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Métodos utilitários do aplicativo: datas, valores, textos, arquivos, teclado, spinners e
 * consultas simples ao banco de dados.
 */
public class Utils {

	public static final String TAG = "Utils";

	/** Formato padrão de data do sistema (telas, XML de pedidos e clientes). */
	private static final String FORMATO_DATA_PADRAO = "dd/MM/yyyy";

	/** Chave do SystemContext que liga (true, padrão) ou desliga (false) a máscara de telefone. */
	private static final String MASCARAR = "mascarar";

	private static final Locale LOCALE_BR = new Locale("pt", "BR");

	private static final String DIR_TEMP = "temp";
	private static final String DIR_CONFIG = "config";
	private static final String DIR_IMPRESSORA = "printer";
	private static final String DIR_IMAGENS_PRODUTOS = "eximgproduto";

	// ------------------------------------------------------------------ Textos

	/**
	 * Método para concatenar uma String a esquerda ou direita até atingir um tamanho determinado.
	 */
	public static String fixString(String value, boolean left, String car, int size) {
		return br.com.zenvatec.androidtools.utils.Utils.fixString(value, left, car, size);
	}

	/**
	 * Junta "outro" ao valor quando o valor tem texto: antes dele (outroPrimeiro = true, ex.
	 * "CNPJ: " + valor) ou depois (ex. valor + ", "). Um valor nulo ou vazio retorna "".
	 */
	public static String concatStringIfIsNotNullOrEmpty(String valor, String outro, boolean outroPrimeiro) {
		if (valor == null || valor.trim().isEmpty()) {
			return "";
		}
		String complemento = (outro == null ? "" : outro);
		return outroPrimeiro ? complemento + valor : valor + complemento;
	}

	/**
	 * Remove os acentos, mantendo as letras (ex. "Ação" vira "Acao").
	 */
	public static String removerAcentos(String texto) {
		if (texto == null) {
			return null;
		}
		return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Remove acentos e tudo que não for letra, número ou espaço (ex. "12.345.678/0001-90" vira
	 * "12345678000190", "José Sá" vira "Jose Sa").
	 */
	public static String removerCaracterEspecial(String texto) {
		if (texto == null) {
			return null;
		}
		return removerAcentos(texto).replaceAll("[^A-Za-z0-9 ]", "");
	}

	/**
	 * Remove aspas, símbolos e caracteres de controle, mantendo letras (acentuadas ou não),
	 * números, espaços e a pontuação comum . , ; : - / ( ) %. Quebras de linha e tabulações viram
	 * espaço.
	 */
	public static String removerCaracterEspecialManterAcentos(String texto) {
		if (texto == null) {
			return null;
		}
		return Normalizer.normalize(texto, Normalizer.Form.NFC).replaceAll("\\s", " ").replaceAll("[^\\p{L}\\p{N} .,;:\\-/()%]", "");
	}

	/**
	 * Remove os caracteres de máscara de CNPJ, CPF, IE, CEP, CFOP e telefone: . - / ( ) e espaços.
	 */
	public static String removerMascara(String texto) {
		if (texto == null) {
			return null;
		}
		return texto.replaceAll("[\\.\\-/()\\s]", "");
	}

	/**
	 * Retorna o valor da chave como texto, ou o padrão quando a chave não existe ou é nula.
	 */
	public static String getValueFromContentValueAsString(String chave, ContentValues values, String padrao) {
		Object valor = (values == null ? null : values.get(chave));
		return valor != null ? String.valueOf(valor) : padrao;
	}

	/**
	 * Verdadeiro quando a chave existe no ContentValues com um valor não nulo.
	 */
	public static boolean checkContentValues(ContentValues values, String chave) {
		return values != null && chave != null && values.get(chave) != null;
	}

	/**
	 * Copia o texto para a área de transferência.
	 */
	public static void copiarTexto(Context context, String titulo, String texto) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(titulo, texto));
	}

	// ------------------------------------------------------------------ Valores

	/**
	 * Valor monetário com separadores brasileiros, sem símbolo (ex. 1234.5 vira "1.234,50").
	 */
	public static String formatMonetario(double valor) {
		return formatMonetario(valor, false);
	}

	/**
	 * Valor monetário com separadores brasileiros; com simbolo = true vem precedido de "R$ ".
	 */
	public static String formatMonetario(double valor, boolean simbolo) {
		String texto = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(LOCALE_BR)).format(valor);
		return simbolo ? "R$ " + texto : texto;
	}

	/**
	 * Número decimal com vírgula, sem separador de milhar, com 2 a 4 casas (ex. 12.5 vira "12,50",
	 * 1.125 vira "1,125").
	 */
	public static String formatDecimal(BigDecimal valor) {
		if (valor == null) {
			return "";
		}
		return new DecimalFormat("0.00##", new DecimalFormatSymbols(LOCALE_BR)).format(valor);
	}

	public static String formatDecimal(double valor) {
		return formatDecimal(BigDecimal.valueOf(valor));
	}

	// ------------------------------------------------------------------ Datas

	/**
	 * Data no formato padrão do sistema (dd/MM/yyyy).
	 */
	public static String dateToString(Date data) {
		return dateToString(data, FORMATO_DATA_PADRAO);
	}

	public static String dateToString(Date data, String formato) {
		return UtilsValues.dateToString(data, formato);
	}

	/**
	 * Converte um texto no formato padrão do sistema (dd/MM/yyyy) em data.
	 */
	public static Date stringToDate(String data) throws Exception {
		return stringToDate(data, FORMATO_DATA_PADRAO);
	}

	public static Date stringToDate(String data, String formato) throws Exception {
		return UtilsValues.stringToDate(data, formato);
	}

	/**
	 * Data de hoje no formato padrão do sistema.
	 */
	public static String getDataHoje() {
		return dateToString(new Date());
	}

	public static String getDataHoje(String formato) {
		return dateToString(new Date(), formato);
	}

	/**
	 * Hoje à meia-noite (00:00:00.000), em milissegundos.
	 */
	public static long getDataHojeAsLong() {
		Calendar hoje = Calendar.getInstance();
		hoje.set(Calendar.HOUR_OF_DAY, 0);
		hoje.set(Calendar.MINUTE, 0);
		hoje.set(Calendar.SECOND, 0);
		hoje.set(Calendar.MILLISECOND, 0);
		return hoje.getTimeInMillis();
	}

	/**
	 * Hoje mais "dias", no formato padrão. Com diaUtil = true uma data que cair no sábado ou
	 * domingo passa para a segunda-feira seguinte.
	 */
	public static String somarDataHoje(int dias, boolean diaUtil) {
		return dateToString(somarDataHojeAsCalendar(dias, diaUtil).getTime());
	}

	public static long somarDataHojeAsLong(int dias, boolean diaUtil) {
		return somarDataHojeAsCalendar(dias, diaUtil).getTimeInMillis();
	}

	public static Calendar somarDataHojeAsCalendar(int dias, boolean diaUtil) {
		return somarDataHojeAsCalendar(dias, diaUtil, System.currentTimeMillis());
	}

	/**
	 * A data base (em milissegundos) mais "dias", mantendo a hora. Com diaUtil = true um sábado
	 * ou domingo passa para a segunda-feira seguinte.
	 */
	public static Calendar somarDataHojeAsCalendar(int dias, boolean diaUtil, long dataBase) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dataBase);
		calendar.add(Calendar.DAY_OF_MONTH, dias);
		if (diaUtil) {
			if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				calendar.add(Calendar.DAY_OF_MONTH, 2);
			} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return calendar;
	}

	// ------------------------------------------------------------------ Mensagens e teclado

	/**
	 * Cria (sem exibir) um Toast com as cores de informação do sistema.
	 */
	public static Toast toastDC(Context context, String mensagem, int duracao) {
		Resources res = context.getResources();
		float densidade = res.getDisplayMetrics().density;
		int margem = (int) (12 * densidade);

		GradientDrawable fundo = new GradientDrawable();
		fundo.setColor(res.getColor(R.color.toast_text_info_bgcolor));
		fundo.setCornerRadius(8 * densidade);

		TextView texto = new TextView(context);
		texto.setText(mensagem);
		texto.setTextColor(res.getColor(R.color.toast_text_info_color));
		texto.setGravity(Gravity.CENTER);
		texto.setPadding(margem, margem / 2, margem, margem / 2);
		texto.setBackground(fundo);

		Toast toast = new Toast(context);
		toast.setDuration(duracao);
		toast.setView(texto);
		return toast;
	}

	/**
	 * Fecha o teclado virtual da tela (context deve ser uma Activity).
	 */
	public static void closeKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		View view = null;
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			view = activity.getCurrentFocus();
			if (view == null) {
				view = activity.getWindow().getDecorView();
			}
		}
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Abre o teclado virtual para o campo que estiver com o foco.
	 */
	public static void openKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Mostra (dando o foco ao campo) ou esconde o teclado virtual. Sem campo, usa o foco atual da
	 * tela.
	 */
	public static void setTecladoVisivel(Context context, View view, boolean visivel) {
		if (view == null) {
			if (visivel) {
				openKeyboard(context);
			} else {
				closeKeyboard(context);
			}
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		if (visivel) {
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Máscara de telefone "(0##) ####-####" ou "(0##) #####-####": os separadores entram conforme
	 * os dígitos são digitados. Fica desligada enquanto o SystemContext tiver "mascarar" = false.
	 */
	public static TextWatcher getPhoneMask(final EditText editText) {
		return new TextWatcher() {
			private boolean editando = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editando || !SystemContext.getValorAsBoolean(MASCARAR, true)) {
					return;
				}
				String atual = s.toString();
				String formatado = formatarTelefone(atual.replaceAll("[^0-9]", ""));
				if (!formatado.equals(atual)) {
					editando = true;
					editText.setText(formatado);
					editText.setSelection(editText.getText().length());
					editando = false;
				}
			}
		};
	}

	private static String formatarTelefone(String digitos) {
		if (digitos.length() > 12) {
			digitos = digitos.substring(0, 12);
		}
		if (digitos.isEmpty()) {
			return "";
		}
		if (digitos.length() <= 3) {
			return "(" + digitos;
		}
		String numero = digitos.substring(3);
		if (numero.length() > 4) {
			// 8 dígitos: ####-####; 9 dígitos: #####-####.
			int hifen = numero.length() > 8 ? 5 : 4;
			numero = numero.substring(0, hifen) + "-" + numero.substring(hifen);
		}
		return "(" + digitos.substring(0, 3) + ") " + numero;
	}

	/**
	 * Faz os RadioGroups funcionarem como um só: marcar um item desmarca os dos outros grupos.
	 */
	public static void getUncheckOnCheckOtherItem(final RadioGroup[] grupos) {
		for (RadioGroup grupo : grupos) {
			grupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// clearCheck() também avisa com o id do botão que acabou de ser desmarcado.
					View marcado = group.findViewById(checkedId);
					if (checkedId == -1 || !(marcado instanceof CompoundButton) || !((CompoundButton) marcado).isChecked()) {
						return;
					}
					for (RadioGroup outro : grupos) {
						if (outro != group && outro.getCheckedRadioButtonId() != -1) {
							outro.clearCheck();
						}
					}
				}
			});
		}
	}

	// ------------------------------------------------------------------ Spinners

	/**
	 * Código do item selecionado. As chaves do mapa são a posição no spinner seguida do texto do
	 * item (ex. "1AC"); retorna -1 quando nada corresponde.
	 */
	public static int getCodItemSpinnerSelected(Spinner spinner, Map<String, Integer> codigos) {
		if (spinner == null || codigos == null) {
			return -1;
		}
		int posicao = spinner.getSelectedItemPosition();
		Object item = spinner.getSelectedItem();
		if (posicao == AdapterView.INVALID_POSITION || item == null) {
			return -1;
		}
		Integer codigo = codigos.get(posicao + String.valueOf(item));
		return codigo != null ? codigo : -1;
	}

	/**
	 * Seleciona o item cujo código (mesmas chaves de getCodItemSpinnerSelected) é o informado. Sem
	 * correspondência a seleção não muda.
	 */
	public static void getSetSelectionSpinner(Spinner spinner, Map<String, Integer> codigos, int codigo) {
		if (spinner == null || codigos == null) {
			return;
		}
		for (int i = 0, total = spinner.getCount(); i < total; i++) {
			Integer valor = codigos.get(i + String.valueOf(spinner.getItemAtPosition(i)));
			if (valor != null && valor == codigo) {
				spinner.setSelection(i);
				return;
			}
		}
		Log.v(TAG, "Código " + codigo + " não encontrado no spinner.");
	}

	// ------------------------------------------------------------------ Arquivos e diretórios

	private static File getSystemDir(Context context) {
		File dir = context.getFilesDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private static File getSubDir(File pai, String nome) {
		File dir = new File(pai, nome);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Diretório privado do aplicativo; o diretório pai contém a pasta "databases".
	 */
	public static File getSystemDir() {
		return getSystemDir(SystemContext.currentContext());
	}

	/**
	 * Diretório temporário privado (getSystemDir()/temp).
	 */
	public static File getTempDir() {
		return getSubDir(getSystemDir(), DIR_TEMP);
	}

	/**
	 * Diretório dos arquivos de configuração (ex. layout_pedido.html).
	 */
	public static File getConfigFilesDir() {
		return getSubDir(getSystemDir(), DIR_CONFIG);
	}

	/**
	 * Diretório das logos das impressoras.
	 */
	public static File getLocalFileConfigPrinter() {
		return getSubDir(getSystemDir(), DIR_IMPRESSORA);
	}

	/**
	 * Diretório temporário no armazenamento externo, para arquivos compartilhados com outros
	 * aplicativos (anexos de e-mail, imagens, atualização). Sem armazenamento externo usa o
	 * diretório temporário privado.
	 */
	public static File createExternalTempDirFiles() {
		File dir = SystemContext.currentContext().getExternalFilesDir(DIR_TEMP);
		if (dir == null) {
			Log.w(TAG, "Armazenamento externo indisponível, usando o diretório temporário interno.");
			return getTempDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Apaga o conteúdo dos diretórios temporários (interno e externo).
	 */
	public static void removerArquivosTempDir() {
		limparDiretorio(getTempDir());
		limparDiretorio(createExternalTempDirFiles());
	}

	private static boolean limparDiretorio(File dir) {
		boolean ok = true;
		File[] arquivos = dir.listFiles();
		if (arquivos != null) {
			for (File arquivo : arquivos) {
				if (!br.com.zenvatec.androidtools.utils.Utils.deleteDir(arquivo)) {
					Log.w(TAG, "Não foi possível remover " + arquivo.getAbsolutePath());
					ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * Lê todo o conteúdo do stream como texto UTF-8 e fecha o stream.
	 */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int lidos;
			while ((lidos = in.read(buffer)) != -1) {
				out.write(buffer, 0, lidos);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Grava os bytes no arquivo (substituindo), criando o diretório se preciso.
	 */
	public static void writeFile(byte[] dados, String caminho) throws IOException {
		File arquivo = new File(caminho);
		File dir = arquivo.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = new FileOutputStream(arquivo);
		try {
			out.write(dados);
		} finally {
			out.close();
		}
	}

	/**
	 * Extrai do zip o arquivo "nomeArquivo" (ou, não havendo entrada com esse nome, o primeiro
	 * arquivo do zip) para destino/nomeArquivo.
	 */
	public static void unzip(String arquivoZip, String destino, String nomeArquivo) throws IOException {
		ZipFile zip = new ZipFile(arquivoZip);
		try {
			ZipEntry escolhida = null;
			Enumeration<? extends ZipEntry> entradas = zip.entries();
			while (entradas.hasMoreElements()) {
				ZipEntry entrada = entradas.nextElement();
				if (entrada.isDirectory()) {
					continue;
				}
				if (escolhida == null || new File(entrada.getName()).getName().equals(nomeArquivo)) {
					escolhida = entrada;
				}
			}
			if (escolhida == null) {
				throw new IOException("Arquivo zip vazio: " + arquivoZip);
			}
			File saida = new File(destino, nomeArquivo);
			InputStream in = zip.getInputStream(escolhida);
			OutputStream out = new FileOutputStream(saida);
			try {
				byte[] buffer = new byte[8192];
				int lidos;
				while ((lidos = in.read(buffer)) != -1) {
					out.write(buffer, 0, lidos);
				}
			} finally {
				out.close();
				in.close();
			}
			Log.i(TAG, "Extraído " + escolhida.getName() + " para " + saida.getAbsolutePath());
		} finally {
			zip.close();
		}
	}

	/**
	 * Decodifica a imagem reduzida (inSampleSize) para ficar próxima de largura x altura.
	 */
	public static Bitmap decodeBitmapFromFile(String caminho, int largura, int altura) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(caminho, options);

		int inSampleSize = 1;
		if (options.outHeight > altura || options.outWidth > largura) {
			int metadeAltura = options.outHeight / 2;
			int metadeLargura = options.outWidth / 2;
			while ((metadeAltura / inSampleSize) >= altura && (metadeLargura / inSampleSize) >= largura) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(caminho, options);
	}

	public static Bitmap decodeBitmapFromFile(File arquivo, int largura, int altura) {
		return decodeBitmapFromFile(arquivo.getAbsolutePath(), largura, altura);
	}

	/**
	 * Apaga as fotos dos produtos (arquivos de TTPRODUTOBLOB e a pasta de imagens importadas) e os
	 * registros de TTPRODUTOBLOB. Retorna false se algo não pôde ser removido.
	 */
	public static boolean removerFotos(Context context, DataBaseManager db) {
		boolean ok = true;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();

			cursor = database.query(ProdutoBlob.TABELA, new String[] { ProdutoBlob.MNCAMINHO }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String caminho = cursor.getString(0);
				if (caminho != null && !caminho.trim().isEmpty()) {
					File foto = new File(caminho);
					if (foto.exists() && !foto.delete()) {
						Log.w(TAG, "Não foi possível remover a foto " + caminho);
						ok = false;
					}
				}
			}

			File dirImagens = new File(getSystemDir(context), DIR_IMAGENS_PRODUTOS);
			if (dirImagens.exists() && !br.com.zenvatec.androidtools.utils.Utils.deleteDir(dirImagens)) {
				Log.w(TAG, "Não foi possível remover " + dirImagens.getAbsolutePath());
				ok = false;
			}

			int removidos = database.delete(ProdutoBlob.TABELA, null, null);
			database.setTransactionSuccessful();
			Log.i(TAG, "Fotos de produtos removidas: " + removidos);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			ok = false;
		} finally {
			db.closeCursor(cursor);
			db.endTransaction(database);
		}
		return ok;
	}

	// ------------------------------------------------------------------ Banco de dados

	private static ContentValues toContentValues(Cursor cursor) {
		ContentValues values = new ContentValues();
		for (int i = 0, total = cursor.getColumnCount(); i < total; i++) {
			String coluna = cursor.getColumnName(i);
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				long valor = cursor.getLong(i);
				if (valor >= Integer.MIN_VALUE && valor <= Integer.MAX_VALUE) {
					values.put(coluna, (int) valor);
				} else {
					values.put(coluna, valor);
				}
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				values.put(coluna, cursor.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				values.put(coluna, cursor.getString(i));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				values.put(coluna, cursor.getBlob(i));
				break;
			default:
				values.putNull(coluna);
			}
		}
		return values;
	}

	private static List<ContentValues> consultar(String tabela, String selecao, String[] argumentos, String limite) {
		List<ContentValues> lista = new ArrayList<ContentValues>();
		DataBaseManager db = DataBaseManager.getDb();
		Cursor cursor = null;
		try {
			cursor = db.getReadableDatabase().query(tabela, null, selecao, argumentos, null, null, null, limite);
			while (cursor.moveToNext()) {
				lista.add(toContentValues(cursor));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
		}
		return lista;
	}

	/**
	 * Primeira linha da tabela com coluna = valor; vazio (nunca nulo) quando não há.
	 */
	public static ContentValues findEntity(String tabela, String coluna, int valor) {
		List<ContentValues> lista = consultar(tabela, coluna + " = ?", new String[] { String.valueOf(valor) }, "1");
		return lista.isEmpty() ? new ContentValues() : lista.get(0);
	}

	public static ContentValues findEntityByStr(String tabela, String coluna, String valor) {
		if (valor == null) {
			return new ContentValues();
		}
		List<ContentValues> lista = consultar(tabela, coluna + " = ?", new String[] { valor }, "1");
		return lista.isEmpty() ? new ContentValues() : lista.get(0);
	}

	/**
	 * Todas as linhas da tabela com coluna = valor.
	 */
	public static List<ContentValues> findAllEntity(String tabela, String coluna, int valor) {
		return consultar(tabela, coluna + " = ?", new String[] { String.valueOf(valor) }, null);
	}

	/**
	 * Todas as linhas da tabela.
	 */
	public static List<ContentValues> list(String tabela) {
		return consultar(tabela, null, null, null);
	}

	private static Cursor consultarColuna(DataBaseManager db, int valor, String tabela, String coluna, String colunaFiltro) {
		return db.getReadableDatabase().rawQuery("SELECT " + coluna + " FROM " + tabela + " WHERE " + colunaFiltro + " = ? LIMIT 1",
				new String[] { String.valueOf(valor) });
	}

	/**
	 * SELECT coluna FROM tabela WHERE colunaFiltro = valor, como inteiro; 0 quando não há.
	 */
	public static int getIntColuna(DataBaseManager db, int valor, String tabela, String coluna, String colunaFiltro) {
		Cursor cursor = null;
		try {
			cursor = consultarColuna(db, valor, tabela, coluna, colunaFiltro);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
		}
		return 0;
	}

	/**
	 * SELECT coluna FROM tabela WHERE colunaFiltro = valor, como texto; "" quando não há.
	 */
	public static String getStringColuna(DataBaseManager db, int valor, String tabela, String coluna, String colunaFiltro) {
		Cursor cursor = null;
		try {
			cursor = consultarColuna(db, valor, tabela, coluna, colunaFiltro);
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor);
		}
		return "";
	}

	private static long consultarLong(SQLiteDatabase database, String sql, String[] argumentos) {
		Cursor cursor = database.rawQuery(sql, argumentos);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			}
			return 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Próximo valor da coluna (maior + 1) entre as linhas do filtro; 1 quando não há linhas.
	 */
	public static int getNextSequencia(DataBaseManager db, String tabela, String coluna, String filtro) {
		try {
			String sql = "SELECT MAX(" + coluna + ") FROM " + tabela + (filtro != null ? " WHERE " + filtro : "");
			return (int) consultarLong(db.getReadableDatabase(), sql, null) + 1;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return 1;
		}
	}

	/**
	 * Próximo código de pedido (CDPEDIDO): o maior entre os pedidos gravados e a última sequência
	 * do vendedor importada do ERP (TTPEDIDOSEQUENCIA), mais 1.
	 */
	public static int getNextCdPedido(DataBaseManager db, int cdvendedor) {
		try {
			SQLiteDatabase database = db.getReadableDatabase();
			long maiorPedido = consultarLong(database, "SELECT MAX(" + Pedido.CDPEDIDO + ") FROM " + Pedido.TABELA, null);
			long maiorSequencia = consultarLong(database, "SELECT MAX(" + PedidoSequencia.CDPEDIDO + ") FROM " + PedidoSequencia.TABELA
					+ " WHERE " + PedidoSequencia.CDVENDEDOR + " = ?", new String[] { String.valueOf(cdvendedor) });
			return (int) Math.max(maiorPedido, maiorSequencia) + 1;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return 1;
		}
	}

	/**
	 * Próximo IDPEDIDO (numérico, em texto) do vendedor: o maior entre os pedidos do vendedor e a
	 * última sequência importada do ERP (TTPEDIDOSEQUENCIA), mais 1.
	 */
	public static String nextId(Context context, DataBaseManager db, int cdvendedor) {
		String[] argumentos = new String[] { String.valueOf(cdvendedor) };
		long maior = 0;
		try {
			SQLiteDatabase database = db.getReadableDatabase();
			long maiorPedido = consultarLong(database, "SELECT MAX(CAST(" + Pedido.IDPEDIDO + " AS INTEGER)) FROM " + Pedido.TABELA
					+ " WHERE COALESCE(" + Pedido.CDVENDEDOR + ", 0) = CAST(? AS INTEGER)", argumentos);
			long maiorSequencia = consultarLong(database, "SELECT MAX(CAST(" + PedidoSequencia.IDPEDIDO + " AS INTEGER)) FROM "
					+ PedidoSequencia.TABELA + " WHERE " + PedidoSequencia.CDVENDEDOR + " = ?", argumentos);
			maior = Math.max(maiorPedido, maiorSequencia);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return String.valueOf(maior + 1);
	}

	/**
	 * Próximo identificador numérico (maior + 1, em texto) da coluna; null em caso de erro.
	 */
	public static String nextId(Context context, DataBaseManager db, String tabela, String coluna) {
		try {
			long maior = consultarLong(db.getReadableDatabase(), "SELECT MAX(CAST(" + coluna + " AS INTEGER)) FROM " + tabela, null);
			return String.valueOf(maior + 1);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Remove os registros de flex (TTDESCFLEX) que não contam mais no saldo: os de pedidos que não
	 * existem (itens de pedidos não salvos) e os de pedidos já processados pelo ERP, cujo flex já
	 * vem no crédito do vendedor.
	 */
	public static void limparFlex(DataBaseManager db) {
		SQLiteDatabase database = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();
			int removidos = database.delete(DescFlexProduto.TABELA,
					DescFlexProduto.CDPEDIDO + " IS NULL OR "
							+ DescFlexProduto.CDPEDIDO + " NOT IN (SELECT " + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + ") OR "
							+ DescFlexProduto.CDPEDIDO + " IN (SELECT " + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA
							+ " WHERE " + Pedido.FGPROCERP + " = ?)",
					new String[] { String.valueOf(Pedido.FGPROCERP_PROCESSADO) });
			database.setTransactionSuccessful();
			Log.i(TAG, "Registros de flex removidos: " + removidos);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.endTransaction(database);
		}
	}

	/**
	 * Atualiza TTPRODUTO.QTPENDENTE com a quantidade vendida nos pedidos efetivados e ainda não
	 * processados pelo ERP (fechados não enviados e enviados), exceto os excluídos.
	 */
	public static void sincronizaQtdPendente(DataBaseManager db) {
		SQLiteDatabase database = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();
			database.execSQL("UPDATE " + Produto.TABELA + " SET " + Produto.QTPENDENTE + " = COALESCE(("
					+ "SELECT SUM(PP." + PedidoProd.QTVENDA + ") FROM " + PedidoProd.TABELA + " PP"
					+ " INNER JOIN " + Pedido.TABELA + " PE ON PP." + PedidoProd.CDPEDIDO + " = PE." + Pedido.CDPEDIDO
					+ " WHERE PP." + PedidoProd.CDPRODUTO + " = " + Produto.TABELA + "." + Produto.CODIGO
					+ " AND PE." + Pedido.FGPROCERP + " IN (?, ?)"
					+ " AND COALESCE(PE." + Pedido.FGEXCLUIDO + ", ?) != ?), 0)",
					new Object[] { Pedido.FGPROCERP_FECHADO_NAO_ENVIADO, Pedido.FGPROCERP_ENVIADO,
							Pedido.FGEXCLUIDO_NAO, Pedido.FGEXCLUIDO_SIM });
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.endTransaction(database);
		}
	}

	/**
	 * Remove os pedidos antigos e seus registros (itens, flex, boletos, NF-e e log), mantendo os
	 * do período escolhido: 1 = 30 dias, 2 = 3 meses, 3 = 6 meses, 4 = 9 meses, 5 = 1 ano; 0
	 * remove todos. Com manterNaoEnviados = true os pedidos ainda não enviados ao ERP ficam.
	 */
	public static boolean removerPedidos(int opcao, boolean manterNaoEnviados) {
		Calendar limite = Calendar.getInstance();
		limite.setTimeInMillis(getDataHojeAsLong());
		switch (opcao) {
		case 0:
			break;
		case 1:
			limite.add(Calendar.DAY_OF_MONTH, -30);
			break;
		case 2:
			limite.add(Calendar.MONTH, -3);
			break;
		case 3:
			limite.add(Calendar.MONTH, -6);
			break;
		case 4:
			limite.add(Calendar.MONTH, -9);
			break;
		case 5:
			limite.add(Calendar.YEAR, -1);
			break;
		default:
			Log.w(TAG, "Opção de remoção de pedidos inválida: " + opcao);
			return false;
		}

		List<String> argumentos = new ArrayList<String>();
		StringBuilder filtro = new StringBuilder("1 = 1");
		if (opcao != 0) {
			filtro.append(" AND ").append(Pedido.DTPEDIDO).append(" < ?");
			argumentos.add(String.valueOf(limite.getTimeInMillis()));
		}
		if (manterNaoEnviados) {
			filtro.append(" AND ").append(Pedido.FGPROCERP).append(" IN (?, ?)");
			argumentos.add(String.valueOf(Pedido.FGPROCERP_ENVIADO));
			argumentos.add(String.valueOf(Pedido.FGPROCERP_PROCESSADO));
		}
		String[] args = argumentos.toArray(new String[argumentos.size()]);
		String pedidos = " IN (SELECT " + Pedido.CDPEDIDO + " FROM " + Pedido.TABELA + " WHERE " + filtro + ")";

		DataBaseManager db = DataBaseManager.getDb();
		SQLiteDatabase database = null;
		try {
			database = db.getWritableDatabase();
			database.beginTransaction();
			// Itens (o trigger REAJUSTA_FLEX remove o flex de cada item) e os demais filhos antes do pedido.
			database.delete(PedidoProd.TABELA, PedidoProd.CDPEDIDO + pedidos, args);
			database.delete(DescFlexProduto.TABELA, DescFlexProduto.CDPEDIDO + pedidos, args);
			database.delete(Boleto.TABELA, Boleto.CDPEDIDO + pedidos, args);
			database.delete(NFeMail.TABELA, NFeMail.CDPEDIDO + pedidos, args);
			// Os triggers de TTNFEPEDIDO removem os produtos e as duplicatas da nota.
			database.delete(NFePedido.TABELA, NFePedido.CDPEDIDO + pedidos, args);
			database.delete(PedidoLog.TABELA, PedidoLog.CDPEDIDO + pedidos, args);
			// O trigger TRIGGER_DELETE_ON_PEDIDO remove as formas de pagamento.
			int removidos = database.delete(Pedido.TABELA, filtro.toString(), args);
			database.setTransactionSuccessful();
			Log.i(TAG, "Pedidos removidos: " + removidos);
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		} finally {
			db.endTransaction(database);
		}
	}
}
