/*
 * Client for a file service under "/v1/command/" that identifies the caller through x-customer and
 * x-uid headers taken from the constructor. ls and get use HttpURLConnection, while put, rm and
 * ping use OkHttp. ls also refills lsCache with each entry's JSON object, keyed by name.
 * mtTimeCache and sizeCache read only that cache, so they reflect the most recent ls call.
 * Failures are logged and reported as null or false.
 */
package br.com.cyrefen.importexportdados;

import android.net.Uri;
import android.util.Log;

import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPFiles {
  static String TAG = HTTPFiles.class.getName();

  private String customer = null;
  private String uid = null;
  private String URL = null;
  private Uri.Builder uriBuilder = new Uri.Builder();
  /**
   * Holds the entries of the last ls, keyed by file name. A repeated name keeps the later entry.
   */
  private Map<String, JSONObject> lsCache = new HashMap<String, JSONObject>();

  public HTTPFiles(String customer, String uid, String URL){
    this.customer = customer;
    this.uid = uid;
    this.URL = URL;
  }

  public JSONArray ls(String dir){
    return this.ls(dir,false);
  }

  /**
   * The cache is cleared before the request, so a failed ls leaves it empty. A false or null
   * returnOnlyFiles keeps directories as well. Only Boolean.TRUE limits the result to entries
   * whose isFile is true. An entry without fileName or isFile makes the whole call return null.
   */
  public JSONArray ls(String dir,Boolean returnOnlyFiles){
    try{
      lsCache.clear();
      URL url = new URL(this.URL+"/v1/command/ls/"+dir);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Content-Type", "applicationn/json");
      connection.setRequestProperty("x-customer", this.customer);
      connection.setRequestProperty("x-uid", this.uid);
      String result = Utils.readStream(connection.getInputStream());
      JSONArray files = new JSONArray(result);
      JSONArray ret = new JSONArray();
      for(int i=0;i<files.length();i++){
        JSONObject file = files.getJSONObject(i);
        String fileName = file.getString("fileName");
        lsCache.put(fileName, file);
        if(file.getBoolean("isFile") || !Boolean.TRUE.equals(returnOnlyFiles)){
          ret.put(fileName);
        }
      }
      return ret;
    }catch(Exception e){
      e.getMessage();
      Log.e(TAG,e.getMessage(),e);
    }
    return null;
  }

  /**
   * Returns 0 when the name is not cached or the entry has no "mTime", because the failed lookup
   * throws and is caught here.
   */
  public long mtTimeCache(String fileName){
    try{
      return lsCache.get(fileName).getLong("mTime");
    }catch(Throwable ex){
      return 0;
    }
  }

  public long sizeCache(String fileName){
    try{
      return lsCache.get(fileName).getLong("size");
    }catch(Throwable ex){
      return 0;
    }
  }

  /**
   * Downloads from the "import" directory.
   */
  public boolean get(String fileName,File destinyFile){
    return this.get("import",fileName,destinyFile);
  }

  /**
   * A non-empty dir gets a trailing slash, and an empty dir puts the name right after "get/". A
   * null dir throws and is caught, returning false. The output file is opened only after the input
   * stream is obtained, so an error status leaves the destination untouched.
   */
  public boolean get(String dir,String fileName,File destinyFile){
    try{
      if(!dir.isEmpty()){
        dir+="/";
      }
      URL url = new URL(URL+"/v1/command/get/"+dir+""+fileName);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setRequestProperty("x-customer", this.customer);
      connection.setRequestProperty("x-uid", this.uid);
      try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(destinyFile.getAbsolutePath())) {
        IOUtils.copy(in, out);
      }
      return true;
    }catch(Exception e){
      e.getMessage();
      Log.e(TAG,e.getMessage(),e);
    }
    return false;
  }

  /**
   * Uploads to the "export" directory.
   */
  public boolean put(File origem) throws Exception {
    return this.put("export",origem);
  }

  /**
   * Sends the file as a multipart form field named "file" carrying the file's own name. Any 2xx
   * status counts as success.
   */
  public boolean put(String dir,File origem){
    try{
      OkHttpClient client = new OkHttpClient();

      RequestBody file_body = RequestBody.create(MediaType.parse("text/plain"), origem);

      RequestBody requestBody = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", origem.getName(), file_body)
        .build();

      Request request = new Request.Builder()
        .addHeader("x-customer", this.customer)
        .addHeader("x-uid", this.uid)
        .addHeader("Accept","*/*")
        .addHeader("Accept-Encoding","gzip,deflate,br")
        .addHeader("Connection","keep-alive")
        .url(this.URL+"/v1/command/put/"+dir)
        .post(requestBody)
        .build();

      try (Response response = client.newCall(request).execute()) {
        return response.isSuccessful();
      }

    }catch(Exception e){
      e.getMessage();
      Log.e(TAG,e.getMessage(),e);
    }
    return false;
  }

  /**
   * Sends an HTTP DELETE and returns true only for a 2xx status.
   */
  public boolean rm(String dir,String fileName){
    OkHttpClient client = new OkHttpClient();
    try{
      Request request = new Request.Builder()
        .addHeader("x-customer", this.customer)
        .addHeader("x-uid", this.uid)
        .addHeader("Accept","*/*")
        .addHeader("Accept-Encoding","gzip,deflate,br")
        .addHeader("Connection","keep-alive")
        .url(this.URL+"/v1/command/rm/"+dir+"/"+fileName)
        .delete()
        .build();

      try (Response response = client.newCall(request).execute()) {
        return response.isSuccessful();
      }
    }catch(Exception e){
      e.getMessage();
      Log.e(TAG,e.getMessage(),e);
    }
    return false;
  }

  /**
   * Hands back the open Response, so the caller owns it and must close it. The result is null when
   * the request cannot be made.
   */
  public Response ping(){
    OkHttpClient client = new OkHttpClient();
    try{
      Request request = new Request.Builder()
        .addHeader("x-customer", this.customer)
        .addHeader("x-uid", this.uid)
        .addHeader("Accept","*/*")
        .addHeader("Accept-Encoding","gzip,deflate,br")
        .addHeader("Connection","keep-alive")
        .url(this.URL+"/v1/command/ping/")
        .get()
        .build();

      return client.newCall(request).execute();
    }catch(Exception e){
      e.getMessage();
      Log.e(TAG,e.getMessage(),e);
    }
    return null;
  }
}
