/*
 * Talks to a remote file service through GET and POST requests whose paths carry a stored token.
 * loadConfig must run first: it copies the service link and token from the PersistMap into the url
 * and token fields. On its first run it also registers the device and saves the returned app
 * token. The file calls (ls, mkdir, get, put, fileTime, fileSize, delete) each build a URL from
 * those fields and open one connection. Most of them parse a JSON reply, and failures come back as
 * null, false, 0 or -1 after being logged. lsConstainsFile and lsCastArrayList read the array that
 * ls returns.
 */
package br.com.cyrefen.importexportdados;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPFTPData {

	public static final String http_ftp_link_acesso = "http_ftp_link_acesso";
	public static final String http_ftp_token = "http_ftp_token";
	public static final String http_ftp_token_app = "http_ftp_token_app";
	public static final String DIREXPORT = "Export";
	public static final String DIRIMPORT = "Import";
	public static final String DIREXHISPEDPRO = "exhispedpro";
	public static final String DIRPEDIDOPROCE = "Carregados";
	public static final String DIRLOGS = "logs";
	public static final String DIRNFE = "nfe";
	public static final String DIRSCRIPTS = "script";
	private static final String TAG = "HTTPFTPData";
	private String url = null;
	private String token = null;
	
	/**
	 * Returns null when the service is ready, otherwise a message to show the user. url and token
	 * are set before registration is tried, so they stay set even when registration fails.
	 * Registration runs only while no app token is saved, so a successful run happens once per
	 * configuration.
	 */
	public String loadConfig(PersistMap configs) {
		if(configs.containsKey(http_ftp_link_acesso) && configs.containsKey(http_ftp_token)){
			url=configs.getValue(http_ftp_link_acesso);
			token=configs.getValue(http_ftp_token);
			if(!configs.containsKey(http_ftp_token_app)){
				// registra o aparelho no serviço e guarda o token retornado
				String model=Build.MANUFACTURER+" "+Build.MODEL+" "+Build.VERSION.SDK_INT+" "+Build.VERSION.RELEASE;
				try {
					// The device description contains spaces, so it is URL-encoded to fit as a
					// single path segment.
					URL ws=new URL(url+"/registerdev/"+token+"/"+URLEncoder.encode(model, "utf-8"));
					HttpURLConnection con=(HttpURLConnection)ws.openConnection();
					String resultado=Utils.readStream(con.getInputStream());
					JSONObject json=new JSONObject(resultado);
					if(json.has("ok")){
						configs.put(http_ftp_token_app, json.getString("ok"));
						configs.save();
					}else{
						if(json.has("error")){
							return json.getString("error");
						}else{
							return "Serviço web de importação não configurado.";
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					return e.getMessage();
				}
			}
		}else{
			return "Serviço web de importação não configurado.";
		}
		return null;
	}
	
	/**
	 * A null dir lists the root, because the path then ends with the token and a slash. Any
	 * failure returns null, so callers must check the result before passing it to lsConstainsFile
	 * or lsCastArrayList.
	 */
	public JSONArray ls(String dir){
		try {
			if(dir==null){dir="";}
			URL ws=new URL(url+"/ls/"+token+"/"+dir);
			HttpURLConnection con=(HttpURLConnection)ws.openConnection();
			String resultado=Utils.readStream(con.getInputStream());
			JSONArray j=new JSONArray(resultado);
			return j;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}
	
	public JSONObject mkdir(String destino){
		try {
			URL ws=new URL(url+"/mkdir/"+token+"/"+destino);
			HttpURLConnection con=(HttpURLConnection)ws.openConnection();
			String resultado=Utils.readStream(con.getInputStream());
			JSONObject j=new JSONObject(resultado);
			return j;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * A non-blank dir gets a leading slash so it sits between the token and the file name. For
	 * example, dir "Import" with file "a.txt" gives ".../get/TOKEN/Import/a.txt", while a null or
	 * empty dir gives ".../get/TOKEN/a.txt".
	 */
	public boolean get(File destino,String dir,String file){
		if(dir==null){
			dir="";
		}else{
			if(!"".equals(dir.trim())){dir="/"+dir;}
		}
		try {
			// Files ending in DCT arrive as JSON with Base64 "data". An "error" reply is logged,
			// and the result is false.
			if(file.endsWith("DCT")){
				URL ws=new URL(url+"/get/"+token+dir+"/"+file);
				HttpURLConnection con=(HttpURLConnection)ws.openConnection();
				String resultado=Utils.readStream(con.getInputStream());
				JSONObject j=new JSONObject(resultado);
				if(j.has("data")){
					Utils.writeFile(Base64.decode(j.getString("data"),Base64.DEFAULT), destino.getAbsolutePath());
				}else{
					Log.e(TAG,j.getString("error"));
					return false;
				}
			}else{
				// demais arquivos são baixados do endereço base, sem o último segmento do link
				String url1=url.substring(0,url.lastIndexOf('/'));
				URL url = new URL(url1+"/tablet/"+token+dir+"/"+file);
				URLConnection conexion = url.openConnection();
				try(InputStream is = conexion.getInputStream();
					BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(destino.getAbsolutePath()))){  
					int tamanoLeido;  
					byte[] buffer = new byte[1024];  
					while((tamanoLeido=is.read(buffer))>0){  
						bos.write(buffer,0,tamanoLeido);  
					}  
					bos.flush();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * The whole file is read into memory and sent as Base64 text in the POST body. The result is
	 * true only when the status is HTTP 200 and the JSON reply has an "ok" key. Any other reply
	 * returns false.
	 */
	public boolean put(String dir,String file,File origem) throws Exception {
		if(dir==null){
			dir="";
		}else{
			if(!"".equals(dir.trim())){dir="/"+dir;}
		}
		try {
			URL obj = new URL(url+"/put/"+token+dir+"/"+file);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			//add request header
			con.setRequestMethod("POST");
			// o corpo é enviado pela conexão, que precisa ser de saída
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			byte [] arquivo = FileUtils.readFileToByteArray(origem);
			try(OutputStream os = con.getOutputStream()) {
			    byte[] input = org.apache.commons.net.util.Base64.encodeBase64(arquivo);
			    os.write(input);
			    os.flush();
			}
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try (BufferedReader br = new BufferedReader(
						  new InputStreamReader(con.getInputStream()))) {
					
					    StringBuilder response = new StringBuilder("");
					    String responseLine = null;
					    while ((responseLine = br.readLine()) != null) {
					        response.append(responseLine);
					    }
					    JSONObject j=new JSONObject(response.toString());
						if (j.has("ok")){
					    	return true;
					    }
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
		return false;
	}
	
	/**
	 * There are three outcomes. The "filemtime" value is returned when present. A reply without it
	 * returns -1. A failed request or parse returns 0, which includes a reply missing both
	 * "filemtime" and "error", because getString then throws.
	 */
	public long fileTime(String dir,String file){
		if(dir==null){
			dir="";
		}else{
			if(!"".equals(dir.trim())){dir="/"+dir;}
		}
		try {
			URL ws=new URL(url+"/filemtime/"+token+dir+"/"+file);
			HttpURLConnection con=(HttpURLConnection)ws.openConnection();
			String resultado=Utils.readStream(con.getInputStream());
			JSONObject j=new JSONObject(resultado);
			if(j.has("filemtime")){
				return j.getLong("filemtime");
			}else{
				Log.e(TAG,j.getString("error"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return 0;
		}
		return -1;
	}
	
	
	/**
	 * Follows the same pattern as fileTime. A failed request gives 0, which cannot be told apart
	 * from a file whose real size is 0.
	 */
	public long fileSize(String dir,String file){
		if(dir==null){
			dir="";
		}else{
			if(!"".equals(dir.trim())){dir="/"+dir;}
		}
		try {
			URL ws=new URL(url+"/filesize/"+token+dir+"/"+file);
			HttpURLConnection con=(HttpURLConnection)ws.openConnection();
			String resultado=Utils.readStream(con.getInputStream());
			JSONObject j=new JSONObject(resultado);
			if(j.has("filesize")){
				return j.getLong("filesize");
			}else{
				Log.e(TAG,j.getString("error"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return 0;
		}
		return -1;
	}
	
	/**
	 * Any reply without an "error" key counts as deleted, even an empty JSON object.
	 */
	public boolean delete(String dir,String file){
		try {
			// dir follows the token after a slash, as in the other calls. A null dir becomes the
			// text "null" in the path.
			URL ws=new URL(url+"/delete/"+token+"/"+dir+"/"+file);
			HttpURLConnection con=(HttpURLConnection)ws.openConnection();
			String resultado=Utils.readStream(con.getInputStream());
			JSONObject j=new JSONObject(resultado);
			//se existe erro nao apagou ou retornou erro
			if(j.has("error")){
				Log.e(TAG,j.getString("error"));
			}else{
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Scans the array in order and needs an exact, case-sensitive match of the whole name.
	 */
	public boolean lsConstainsFile(JSONArray resultado,String file){
		int l = resultado.length();
		for(int i=0;i<l;i++){
			try {
				if(file.equals(resultado.getString(i))){
					return true;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} 
		}
		return false;
	}
	
	/**
	 * Keeps the order of the array. An entry that fails to read is logged and skipped, so the list
	 * can be shorter than the array.
	 */
	public ArrayList<String> lsCastArrayList(JSONArray resultado){
		int l = resultado.length();
		ArrayList<String> retorno = new ArrayList<String>();
		for(int i=0;i<l;i++){
			try {
				retorno.add(resultado.getString(i));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} 
		}
		return retorno;
	}
	
}
