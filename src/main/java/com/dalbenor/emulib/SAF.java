package com.dalbenor.emulib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.vrm.project.BuildActivity;

import java.util.List;

/** Helper class intended to facilitate Android's DocumentsContract / Storage Access Framework.
 * Currently, this is able to handle the showing of a popup dialog to the user to obtain /
 * grant access to the indicated folder.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SAF
{
  /**
   * The loop walks the persisted tree grants and builds a read/write summary string for each.
   * folderUri starts null until a grant is confirmed.
   */
  public // Default constructor.
  SAF( Activity aActivity )
  {
    activity   = aActivity;
    folderUri  = null;
    // Go through any persisted Uri permissions that the user has already granted:
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
    { // The SAF is only available starting 4.4 (KitKat).
      List<UriPermission> persistedPerms = activity.getContentResolver().getPersistedUriPermissions();
      for( UriPermission perm : persistedPerms )
      {
        String sPerm = "Permission ["+(perm.isReadPermission()?"R":"-")+(perm.isWritePermission()?"W":"-")+"]: "+perm.getUri();
        BuildActivity.VERGIL777();
      } // for( perm )
    } // if KitKat or later
  }

  private Activity activity;
  private Uri      folderUri; // The uri of the folder that the user gave us permission to use.

  // Determine whether the given activity has the permission to read/write the external storage.
  // This simplifies the calling code by embedding the requisite SDK version checks here.  The advent
  // of Android 6.x brought the DANGEROUS class of permissions.  STORAGE is one of these, whereby the app
  // has NOT got permission to read/write the external shared storage by default.
  static public boolean hasStorageAccess( Activity activity )
  {
    // Three tiers. Before API 23 install-time grants cover storage. From API 30 only all-files
    // access counts. In between, both READ and WRITE must be granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      // Prior to Marshmallow, the manifest is responsible for everything!
      return true;
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      // Android 11 brings an entirely new NO-LIMIT paradigm.
      return Environment.isExternalStorageManager();
    else
    { // Android 6/7/8/9/10
      int WritePerm = activity.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );
      int ReadPerm  = activity.checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE  );
      return (ReadPerm == PackageManager.PERMISSION_GRANTED) &&
             (WritePerm == PackageManager.PERMISSION_GRANTED);
    }
  }//hasStorageAccess

  // Determine whether the given activity has requested (in the manifest) the
  // storage permission.
  static public boolean declaresStoragePermission( Activity activity )
  {
    // On API 30 and later only MANAGE_EXTERNAL_STORAGE counts as declared. Before that,
    // WRITE_EXTERNAL_STORAGE is enough.
    boolean declared = false;
    String  perm     = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)?
                       // Android 11 introduces a VERY powerful and somewhat dangerous new permission.
                       Manifest.permission.MANAGE_EXTERNAL_STORAGE :
                       // Android 6/7/8/9/10 WRITE_EXTERNAL_STORAGE implies READ_EXTERNAL_STORAGE
                       // so asking just for the WRITE is enough.
                       Manifest.permission.WRITE_EXTERNAL_STORAGE;
    try
    { // Get the package info.
      PackageManager       pm = activity.getPackageManager();
      PackageInfo          pi;

      pi = pm.getPackageInfo( activity.getPackageName(), PackageManager.GET_PERMISSIONS );
      // requestedPermissions is null when the manifest requests none. Any lookup failure also
      // leaves the result false.
      if( pi.requestedPermissions != null )
      {
        for( String permName : pi.requestedPermissions )
        {
          if( permName.equals( perm ) )
          { // We've found the permission.
            declared = true;
            break;
          }
        } // for
      } // if there are any requested permissions
    }
    catch( Exception x ){ /* ignored, intentionally */ }
    return( declared );
  }//declaresStoragePermission

  // Request the given activity to prompt the user to grant the storage read/write permission.
  // This simplifies the calling code by embedding the requisite SDK version checks here.
  @TargetApi(Build.VERSION_CODES.M)
  static public boolean requestStorageAccess( Activity activity )
  {
    // Returns true only when access already exists. Otherwise a request is started and false is
    // returned. The outcome arrives later, in onActivityResult from API 30 or
    // onRequestPermissionsResult on 6 to 10, with the same request code in both.
    if( hasStorageAccess( activity ) )
      // Already have the storage permission; nothing to do but to return a positive value.
      return( true );
    else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
    { // Android 11 introduces an entirely new NO-LIMIT paradigm.
      // Since this entirely bypasses the normal permission request dialogs there's a new API
      // designed to open the app-specific system settings dialog that does this.
      Intent intent  = new Intent( Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION );
      // The settings screen is opened for this package, e.g. "package:" followed by the package
      // name.
      Uri    appuri  = Uri.fromParts( "package", activity.getPackageName(), null );
      intent.setData( appuri );
      activity.startActivityForResult( intent, 107396847 );
    }
    else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    { // This code requires Android V6.0 (Marshmallow) or later.
      // Request Android 6.0+ to show a permission dialog to the user.
      String[] perms = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                     Manifest.permission.READ_EXTERNAL_STORAGE  };
      activity.requestPermissions( perms, 107396847 );
    }
    return( false );
  }//requestStorageAccess

  /** Complete a previous call to SAF.requestFolderAccess().  This is expected to be called by
   * the activity's own onActivityResult, so that SAF is made aware of the processing of
   * the current Uri.
   * @param aRequestCode which request code is being serviced.
   * @param aResultCode The result code (expected to be Activity.RESULT_OK if we got permission).
   * @param aIntent The result data holding the folder Uri.
   * @return The Uri for the given folder, if we were able to successfully obtain permission.
   */
  public Uri completeFolderRequest( int aRequestCode, int aResultCode, Intent aIntent )
  {
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
    { // SAF documents are supported beginning with Android Lollipop (V5.0, API-21).
      // Only the request code used by requestFolderAccess() is handled. Other codes, cancellation,
      // or a missing Uri return null.
      if( (aRequestCode == 115850991) && (aResultCode == Activity.RESULT_OK) )
      { // We obtained permission for that specific folder:
        // A RESULT_OK with no data resets folderUri to null.
        folderUri = (aIntent != null) ? aIntent.getData() : null;
        if( folderUri != null )
        { // The Intent.getData() content is the URI of the folder itself.
          String sMsg = "SAF.completeFolderRequest(): Got permission for '"+folderUri+"'.";
          BuildActivity.VERGIL777();
          // Save this permission persistently & indefinitely, so that we won't have to ask the user again.
          activity.getContentResolver().takePersistableUriPermission( folderUri, (aIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) );
          return( folderUri );
        }
      }
    } // if LOLLIPOP or later
    return( null );
  } // completeFolderRequest

  /** @return true if storage access has been declared in my manifest. */
  public boolean isStorageDeclared()
  {
    return( declaresStoragePermission( activity ) );
  } // isStorageDeclared

  /** @return true if this activity has permission to read/write the external shared storage. */
  public boolean isStorageGranted()
  {
    return( hasStorageAccess( activity ) );
  } // isStorageGranted

  public SAFFile getFile( String aPathname )
  { // Get a SAFFile object for the given pathname.
    return( new SAFFile( activity, aPathname ) );
  } // getFile( String pathname )

  public SAFFile getFile( Uri aFileUri )
  { // Get a SAFFile object for the given Uri.
    return( new SAFFile( activity, aFileUri ) );
  } // getFile( Uri )

  /** Check whether we already have permission to use the given folder tree.
   * This is a helper routine for requestFolderAccess() and promptFolderAccess().
   * @param aSuggestedUri is the folder to check; a ROOT uri is converted to a TREE uri first.
   * @return The TREE uri if it is readable, null otherwise.
   */
  public Uri requestFolder( Uri aSuggestedUri )
  {
    if( aSuggestedUri != null )
    { // Convert the URI from the form returned by Intent.ACTION_OPEN_DOCUMENT to the form
      // returned by Intent.ACTION_OPEN_DOCUMENT_TREE.  Turns "/root/" into "/tree/":
      Uri treeUri = Uri.parse( aSuggestedUri.toString().replaceAll( "/root/(.+)$", "/tree/$1%3A" ) );
      // On success folderUri is updated as a side effect. An unreadable or non-tree Uri leaves it
      // as it was.
      if( DocumentsContract.isTreeUri( treeUri ) && getFile( treeUri ).canRead() )
      { // Recall that SAF return a Uri of the form:
        // content://com.android.externalstorage.documents/tree/primary%3ANES/document/primary%3ANES
        String sMsg = "SAF.requestFolder('"+aSuggestedUri+"'): SAFFile.canRead() says YES.";
        BuildActivity.VERGIL777();
        folderUri = treeUri;
        return( treeUri );
      }//if
    }//if
    // It appears as if we don't have access to that URI.
    return( null );
  }//requestFolder

  /** Open a folder-picker dialog for the user, unless the folder is already granted.
   * @return The already granted Uri, or null if the picker was opened or is not available.
   */
  public Uri requestFolderAccess( Uri aSuggestedUri )
  {
    // Returns the Uri at once if access is already held. Otherwise it opens the picker and returns
    // null, and the caller must route the result to completeFolderRequest().
    Uri grantedUri = requestFolder(aSuggestedUri);
    if( grantedUri != null )
    { // We have already obtained permission to this Uri!  Don't renege on it now.
      return( grantedUri );
    }//if
    else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
    { // There is no storage access.  Therefore, we pop-up the request-access dialog.
      String sMsg = "SAF.requestFolder('"+aSuggestedUri+"'): Opening document tree...";
      BuildActivity.VERGIL777();
      Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
      intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION     |
                       Intent.FLAG_GRANT_WRITE_URI_PERMISSION    |
                       Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                       Intent.FLAG_GRANT_PREFIX_URI_PERMISSION );
      // Request an a folder-wide permission on the Documents folder tree.
      if( (aSuggestedUri != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) )
      { // Specify the initial folder to start looking in.
        intent.putExtra( DocumentsContract.EXTRA_INITIAL_URI, aSuggestedUri );
      }
      // Launch the Android platform's folder-picker.
      try
      { activity.startActivityForResult( intent, 115850991 ); }
      catch( Exception x )
      {
        String sError = "SAF.requestFolder('"+aSuggestedUri+"'): "+x.toString();
        // A launch failure, for example when no picker app is installed, is caught, and null is
        // returned as for any pending request.
        BuildActivity.VERGIL777();
      }
    } // if LOLLIPOP (API-21) or later.
    else
    { // SAF folder trees are not available before Lollipop.
      String sMsg = "SAF.requestFolder('"+aSuggestedUri+"'): Not permitted to access.";
      BuildActivity.VERGIL777();
    }
    return( null );
  }//requestFolderAccess

  /** Open an "all files" permission request for the user.
   * @return true if storage access is already granted.
   */
  public boolean requestAllFilesAccess()
  {
    return( requestStorageAccess( activity ) );
  }

  /** If all-files access is declared but not granted, and the given folder is not
   *  already granted either, ask the user whether to grant all-files access or to
   *  pick a folder.  Otherwise go to the folder picker directly.
   *  @param aSuggestedUri is the suggested initial folder
   *  @return The already granted Uri, or null.
   */
  public Uri promptFolderAccess( final Uri aSuggestedUri )
  {
    Uri grantedUri;
    // The choice dialog is only worth showing when all-files access is declared but not yet
    // granted.
    if( isStorageGranted() || !isStorageDeclared() )
    { // Nothing to ask about "all files" access: go on to the folder picker.
      return( requestFolderAccess( aSuggestedUri ) );
    }//if
    else if( (grantedUri = requestFolder( aSuggestedUri )) != null )
    { // If we DO have SAF access to the given URI, then return it to the caller.
      // There is nothing left to do.
      return( grantedUri );
    }
    else
    { // Let the user choose between "all files" access and the folder picker.
      Resources res       = activity.getResources();
      final SAF mySAF     = this;

      final AlertDialog.Builder b = new AlertDialog.Builder(activity);

      b.setTitle(res.getString(R.string.AllowAllFiles_Title));
      b.setMessage(res.getString(R.string.AllowAllFiles_Msg));
      b.setCancelable(true);
      b.setPositiveButton(res.getString(R.string.AccessAllFiles), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {  // Yes
          mySAF.requestAllFilesAccess();// Request the all-files
          dialog.dismiss();             // access permission.
        }
      });
      b.setNegativeButton(res.getString(R.string.ChooseFolder), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {  // No: Make them use the folder picker!
          // Cancelling fires the OnCancelListener below, so "Choose folder", Back and a touch
          // outside the dialog all lead to the folder picker.
          dialog.cancel();
        }
      });
      b.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          mySAF.requestFolderAccess( aSuggestedUri );
          dialog.dismiss();
        }
      });
      b.create().show();
      // Always null here, because every answer is delivered later through an activity result.
      return( null );
    }//if
  }//promptFolderAccess

} // helper class: SAF
