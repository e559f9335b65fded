/*
 * Lets the user view, replace or delete the logo image of one configured printer. onCreate takes
 * the printer code from the intent, or from saved state when the intent carries none, then loads
 * the printer record and shows its logo file from the printer configuration folder. Picking an
 * image through the system chooser copies it into that folder and stores its name on the record;
 * deleting removes the file and clears the name. The logo bitmap is recycled in onStop and decoded
 * again in onRestart, and each user interaction restarts the session timeout.
 */
package br.com.cyrefen.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.driver.GenericPrinter;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.BitmapManager;

import java.io.File;

public class LogoLayoutActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "LogoLayoutDialog";
	
	private ImageButton buttonSearchImage;
	
	private ImageButton buttonDeleteImage;
	
	private ImageView imageViewLogo;
	
	private DataBaseManager db;
	
	private ImpressorasBean impressorasBean;

	/**
	 * The currently decoded logo; it is recycled in onStop, on delete and before a newly picked
	 * image is handled, so it must be decoded again before being drawn.
	 */
	private Bitmap logoBitmap;
	
	/**
	 * Request code that onActivityResult compares against to recognize the chooser's result.
	 */
	private final int PICK_IMAGE = 9002;
	
	/**
	 * Folder that holds the logo files; names stored in nmarqlogo are resolved against it.
	 */
	private File printer;
	
	private TimeOut timeout;
	
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.impressoras_logo_layout);
		
		timeout = TimeOut.getInstancia(this);
		setTitle("Logo");
		
		buttonSearchImage = (ImageButton) findViewById(R.id.buttonSearchImage);
		buttonSearchImage.setOnClickListener(this);
		
		buttonDeleteImage = (ImageButton) findViewById(R.id.buttonDeleteImage);
		buttonDeleteImage.setOnClickListener(this);
		
		imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
		
		db = db;
		
		context = context;
		
		printer = Utils.getLocalFileConfigPrinter();
		
		int codigo = getIntent().getIntExtra(ImpressorasBean.CODIGO, 0); 
		
		// The intent's code takes priority; the saved code is used only when the intent supplies
		// 0, for example after the activity is recreated.
		if(savedInstanceState != null) {
			if(codigo == 0)
				codigo = savedInstanceState.getInt(ImpressorasBean.CODIGO, 0);
		} 
		
		impressorasBean = new ImpressorasBean();
		
		// If no printer matches the code, the screen alerts and returns to the printer list.
		if(impressorasBean.findImpressoraByCdimpressora(codigo)) {
			
			String nmarqlogo = impressorasBean.getNmarqlogo();
			// A null or blank file name means there is no logo, so the layout's default image
			// stays.
			if(nmarqlogo != null && !"".equals(nmarqlogo.trim())) {
				logoBitmap = BitmapFactory
						.decodeFile(new File(printer, nmarqlogo).getAbsolutePath());
				imageViewLogo.setImageBitmap(logoBitmap);
			}
			
		} else {
			br.com.zenvatec.androidtools.utils.Utils.alert(this, "Falha ao abrir configurações de logo.");
			voltar(); 
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the printer code so onCreate can reload the same printer after recreation.
		outState.putInt(ImpressorasBean.CODIGO, impressorasBean.getCodigo());
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		timeout.reiniciar(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The view is cleared before recycling, so it never draws a recycled bitmap.
		imageViewLogo.setImageDrawable(null);
		BitmapManager.getInstance().recycleBitmap(logoBitmap);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The logo recycled in onStop is decoded again from its file.
		String nmarqlogo = impressorasBean.getNmarqlogo();
		if(nmarqlogo != null && !"".equals(nmarqlogo.trim())) {
			logoBitmap = BitmapFactory
					.decodeFile(new File(printer, nmarqlogo).getAbsolutePath());
			imageViewLogo.setImageBitmap(logoBitmap);
		} else {
			imageViewLogo.setImageResource(R.drawable.ic_image_print_logo);
		}
	}
	
	/**
	 * Método para definir a ação dos botões da tela.
	 */
	@Override
	public void onClick(View view) {
		
		if(view.getId() == R.id.buttonSearchImage) {
		
			Log.v(TAG, "Clicou no botão selecionar logo.");
            
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Selecione a sua logo:"), PICK_IMAGE);

		} if(view.getId() == R.id.buttonDeleteImage) {
			
			Log.v(TAG, "Clicou no botão deletar logo.");

			try {
				
				// The file is located through GenericPrinter, not the printer field; the record is
				// cleared even when no file existed.
				File file = GenericPrinter.getFileLogo(impressorasBean.getNmarqlogo());
				
				if(file != null && file.exists()) {
					file.delete();
				}
				
				impressorasBean.setNmarqlogo(null);
				
				int result = new EntityManager(DataBaseManager.getDb()).update(ImpressorasBean.TABELA, 
						impressorasBean.getAsContentValues(), ImpressorasBean.CODIGO + "=" + impressorasBean.getCodigo());
				
				// The view reverts to the placeholder only when the update changed at least one
				// row.
				if(result != 0) {
					imageViewLogo.setImageResource(R.drawable.ic_image_print_logo);
					BitmapManager.getInstance().recycleBitmap(logoBitmap);
				}
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
				br.com.zenvatec.androidtools.utils.Utils.alert(this, "Erro ao deletar a imagem.");
			}
		}
		
	}
	
	private void voltar() {
		// Reopens the printer list and finishes this screen; both back navigation and a failed
		// load lead here.
		startActivity(new Intent(this, ImpressorasConfiguradasActivity.class));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		voltar();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

	    // Any result other than cancel clears the current logo first, even if no usable image
	    // comes back.
	    if (requestCode == PICK_IMAGE && resultCode != RESULT_CANCELED) {
	    	
	    	imageViewLogo.setImageResource(R.drawable.ic_image_print_logo);
	    	BitmapManager.getInstance().recycleBitmap(logoBitmap);
	    	
	        if(resultCode == RESULT_OK && imageReturnedIntent != null){
	            Uri selectedImage = imageReturnedIntent.getData();
	            // The MediaStore DATA column gives a filesystem path for the picked content URI,
	            // which decodeFile needs.
	            String[] filePathColumn = {MediaStore.Images.Media.DATA};

	            if(selectedImage != null) {
		            Cursor cursor = getContentResolver().query(
		                               selectedImage, filePathColumn, null, null, null);
		            
		            if(cursor != null) {
		            
			            cursor.moveToFirst();
	
					    try {
					    	
					    	String filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					    	
					    	File sourceFile = new File(filePath);
					    	
					    	// The copy keeps the source file's name inside the printer folder, and
					    	// only that name is stored on the record.
					    	File destinyFile = new File(printer, sourceFile.getName());
							
							logoBitmap = BitmapFactory.decodeFile(filePath);
							
							BitmapManager.getInstance().saveBitmap(logoBitmap, destinyFile);
							
							impressorasBean.setNmarqlogo(destinyFile.getName());
							
							new EntityManager(DataBaseManager.getDb()).update(ImpressorasBean.TABELA, 
									impressorasBean.getAsContentValues(), ImpressorasBean.CODIGO + "=" + impressorasBean.getCodigo());

							imageViewLogo.setImageBitmap(logoBitmap);
					    } catch (Throwable e) {
					    	Log.e(TAG, e.getMessage(), e);
					    	br.com.zenvatec.androidtools.utils.Utils.alert(this, "Erro ao adicionar a imagem, não foi possível adicionar.");
					    } 
					    
					    // Closed after the copy attempt whether it succeeded or was caught as an
					    // error.
					    cursor.close();
		            }
	            }
	        }
	    }
	}

}
