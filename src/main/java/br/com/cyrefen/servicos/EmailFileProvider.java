/*
 * Content provider that serves files from an external temporary directory, read-only, addressed by
 * the last segment of the content URI. openFile resolves that segment inside the directory,
 * confirms through canonical paths that the result stays within it, and opens the file read-only.
 * The other provider operations do nothing and return null or 0.
 */
package br.com.cyrefen.servicos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import br.com.cyrefen.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EmailFileProvider extends ContentProvider
{
   /**
    * Authority used both to build content URIs for this provider and to register the URI matcher
    * pattern.
    */
   public static final String AUTHORITY = "br.com.cyrefen.servicos.EmailFileProvider";

   private static final String CLASS_NAME = "EmailFileProvider";
   
   private UriMatcher uriMatcher;
  
   /** Create the content provider and set up a URI matcher for the provider. */
   @Override
   public boolean onCreate()
   {
      //Setup the URI based on the authority assigned the manifest
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      // Matches any single path segment with code 1; openFile does not consult the matcher.
      uriMatcher.addURI(AUTHORITY, "*", 1);

      return true;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
   {
      // The temporary directory is looked up on each call rather than cached.
      File tmpDir = Utils.createExternalTempDirFiles();
     
      Log.v(CLASS_NAME, "Called with uri: '" + uri + "'." + uri.getLastPathSegment());
     
      // Only the last segment is used, so a URI path "a/b/report.pdf" resolves to report.pdf in
      // the temporary directory.
      String path = tmpDir +File.separator+ uri.getLastPathSegment();

      File file = new File(path);
      // Refuses any name that resolves outside the temporary directory, such as a segment of "..",
      // with the same exception as a missing file.
      if (!isInsideDir(tmpDir, file))
         throw new FileNotFoundException(uri.toString());
     
      // The file is always opened read-only, whatever mode the caller asked for.
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
   }

   private static boolean isInsideDir(File dir, File file) throws FileNotFoundException
   {
      try {
         String base = dir.getCanonicalPath();
         String target = file.getCanonicalPath();
         // The separator is appended so a sibling directory such as "/tmpX/file" is not accepted
         // as inside "/tmp".
         return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
      } catch (IOException e) {
         // Path resolution failures are converted so openFile only has to declare
         // FileNotFoundException.
         throw new FileNotFoundException(e.getMessage());
      }
   }


   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs)
   {
      // Not implemented
      return 0;
   }

   @Override
   public String getType(Uri uri)
   {
      // Not implemented
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values)
   {
      // Not implemented
      return null;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      // Not implemented
      return null;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      // Not implemented
      return 0;
   }
}
