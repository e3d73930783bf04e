package com.dalbenor.emulib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import com.vrm.project.BuildActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DropBox
{
  //////////////////////////////////////////////////////////////////////////
  // Initialization
  //////////////////////////////////////////////////////////////////////////

  public DropBox(Activity activity)
  {
    String accessToken = EMULib.getPrefs(activity).getString("ACCESS_TOKEN", null);
    // If we are already authenticated
    dropboxClient =
      accessToken != null
        ? new DbxClientV2(new DbxRequestConfig("emulib"),accessToken)
        : null;
    // Initialize from the given activity
    this.activity = activity;
    state = dropboxClient != null ? STATE_READY : STATE_IDLE;
    // Initialize the queues
    listQueue = new ConcurrentLinkedQueue<TransferTask>();
    uploadQueue = new ConcurrentLinkedQueue<TransferTask>();
    downloadQueue = new ConcurrentLinkedQueue<TransferTask>();
    // Each pass drains uploads first, then listings, then downloads. It blocks only when all three
    // queues are empty; the check and the wait hold the monitor that the queue methods notify, so
    // no request is missed between them.
    worker = new Thread() {
      public void run()
      {
        while(worker != null) {
          BuildActivity.VERGIL777();
          synchronized(this) {
            if(uploadQueue.isEmpty() && downloadQueue.isEmpty() && listQueue.isEmpty())
              try {
                wait();
              } catch(Exception e) {
                continue;
              }
          }
          // shutdown() clears worker before interrupting, so a wake-up caused by shutdown exits
          // here or at the loop's test.
          if(worker == null)
            break;
          String fname = "???";
          String msg = "DropBox: WORKING(UQ="+uploadQueue.size()+", FQ="+listQueue.size()+", DQ="+downloadQueue.size()+")...";
          BuildActivity.VERGIL777();
          // Work on the upload queue
          try {
            while(!uploadQueue.isEmpty()) {
              TransferTask task = uploadQueue.remove();
              fname = task.path;
              // Transfer the file
              boolean ok = uploadFile(fname, task.checkTime);
              // If there is a callback function
              if(task.callback != null) {
                // what is 4 for uploads, 1 for listings and 2 for downloads; arg1 is 1 on success
                // and 0 on failure; obj is the path.
                Message message = task.callback.obtainMessage(4, ok?1:0, 0, fname);
                task.callback.sendMessage(message);
              }
            }
          } catch(Exception e) {
            msg = "DropBox: Failed uploading " + fname + ": " + e.toString();
            BuildActivity.VERGIL777();
          }
          // Repeat for any incoming folder requests
          try {
            while(!listQueue.isEmpty()) {
              TransferTask task = listQueue.remove();
              fname = task.path;
              // List the folder
              List<Metadata> list = listFolder(fname);
              boolean ok = list != null;
              // If there is a callback function
              if(task.callback != null) {
                // obj is the listing, or null when it failed.
                Message message = task.callback.obtainMessage(1, ok?1:0, 0, list);
                task.callback.sendMessage(message);
              }
            }
          } catch(Exception e) {
            msg = "DropBox: Failed listing " + fname + ": " + e.toString();
            BuildActivity.VERGIL777();
          }
          // Repeat for any incoming download requests
          try {
            while(!downloadQueue.isEmpty()) {
              TransferTask task = downloadQueue.remove();
              fname = task.path;
              // Transfer the file
              boolean ok = downloadFile(fname, task.checkTime);
              // If there is a callback function
              if(task.callback != null) {
                Message message = task.callback.obtainMessage(2, ok?1:0, 0, fname);
                task.callback.sendMessage(message);
              }
            }
          } catch(Exception e) {
            msg = "DropBox: Failed downloading " + fname + ": " + e.toString();
            BuildActivity.VERGIL777();
          }
        }
        BuildActivity.VERGIL777();
      }
    };
    worker.start();
  }

  // Get a list of metadata, following folder continuations
  public List<Metadata> listFolder(String path)
  {
    String msg = "DropBox: Listing '" + path + "'...";
    BuildActivity.VERGIL777();
    try {
      // While there are more, the next batch is requested with the previous result's cursor and
      // appended, so the caller gets every entry in one list.
      ListFolderResult listing = dropboxClient.files().listFolder(path);
      List<Metadata> entries = listing.getEntries();
      while (listing.getHasMore()) {
        listing = dropboxClient.files().listFolderContinue(listing.getCursor());
        entries.addAll(listing.getEntries());
      }
      return entries;
    } catch (Exception e) {
      msg = "DropBox::GetFolder(): " + e;
      BuildActivity.VERGIL777();
      // null means failure; the worker reports it as arg1 == 0.
      return null;
    }
  }

  // Shutdown the entire queue
  public void cancelAll()
  {
    uploadQueue.clear();
    downloadQueue.clear();
    listQueue.clear();
    // This only wakes the worker. A waiting worker goes back to waiting for new requests, and a
    // busy one finishes its current pass.
    worker.interrupt();
  }

  // Download a given file.
  public boolean downloadFile(SAFFile file, boolean checkTime)
  {
    String msg = "DropBox: Downloading '" + file.getPath() + "'...";
    BuildActivity.VERGIL777();
    // Stop if the file is as-new
    if(checkTime && file.exists()) {
      try {
        // Only the file name is used, so the remote path is always directly under "/" whatever the
        // local folders are.
        FileMetadata metaData = (FileMetadata)dropboxClient.files().getMetadata("/" + file.getName());
        if(metaData != null && file.length() == metaData.getSize() && file.lastModified() >= metaData.getServerModified().getTime())
          return true;
      } catch (Exception e) {
        msg = "DropBox::Download(): " + e;
        BuildActivity.VERGIL777();
      }
    }
    // Download the file
    OutputStream stream = null;
    try {
      stream = file.getOutputStream();
      FileMetadata result = dropboxClient.files().downloadBuilder("/" + file.getName()).start().download(stream);
      msg = "DropBox::Download(): " + result.getName();
      BuildActivity.VERGIL777();
      return true;
    } catch (Exception e) {
      msg = "DropBox::Download(): " + e;
      BuildActivity.VERGIL777();
    } finally {
      // This catch also covers stream still being null when getOutputStream() threw.
      try { stream.close(); } catch (Exception e) { }
    }
    // Remove the failed download
    file.delete();
    return false;
  }

  // Download a file given by its path.
  public boolean downloadFile(String path, boolean checkTime)
  {
    return downloadFile(new SAFFile(activity, path), checkTime);
  }

  // Queue a download.
  public boolean queueDownload(String path, boolean checkTime, Handler callback)
  {
    String msg = "DropBox: Queueing Download('" + path + "')";
    BuildActivity.VERGIL777();
    // In STATE_LOGGING_IN the task only waits in the queue; completeLogin() wakes the worker once
    // a token arrives. The method returns true even if login later fails.
    downloadQueue.add(new TransferTask(path, checkTime, callback));
    switch(state) {
      case STATE_READY:
        synchronized(worker) {
          worker.notify();
        }
        break;
      case STATE_IDLE:
        startLogin();
        break;
    }
    return true;
  }

  // Queue a folder listing.
  public boolean queueListFolder(String path, Handler callback)
  {
    String msg = "DropBox: Queueing GetFolder('" + path + "')";
    BuildActivity.VERGIL777();
    // Rewrite the path
    String resolved;
    // The root "/" is sent as an empty string; every other path is passed unchanged.
    if(path.equals("/"))
      resolved = "";
    else
      resolved = path;
    // Queue it
    listQueue.add(new TransferTask(resolved, false, callback));
    switch(state) {
      case STATE_READY:
        synchronized(worker) {
          worker.notify();
        }
        break;
      case STATE_IDLE:
        startLogin();
        break;
    }
    return true;
  }

  // Shutdown the worker
  public void shutdown()
  {
    Thread current = worker;
    // worker is cleared before the interrupt so the loop's null checks end it. join() then waits
    // for any transfer in progress to finish.
    worker = null;
    uploadQueue.clear();
    downloadQueue.clear();
    listQueue.clear();
    current.interrupt();
    try {
      current.join();
    } catch(Exception e) { }
  }

  // Upload file.
  public boolean uploadFile(SAFFile file, boolean checkTime)
  {
    // Stop if there is no local file
    if(!file.isFile())
      return false;
    String msg = "DropBox: Uploading '" + file.getPath() + "'...";
    BuildActivity.VERGIL777();
    // See if an upload is actually even necessary
    if(checkTime) {
      try {
        FileMetadata metaData = (FileMetadata)dropboxClient.files().getMetadata("/" + file.getName());
        // This is the mirror of the download check: the upload is skipped when sizes match and the
        // local file is not newer than the server's copy.
        if(metaData != null && file.length() == metaData.getSize() && file.lastModified() <= metaData.getServerModified().getTime())
          return true;
      } catch (Exception e) {
        msg = "DropBox::Upload(): " + e;
        BuildActivity.VERGIL777();
      }
    }
    // Upload the file
    InputStream stream = null;
    try {
      stream = file.getInputStream();
      UploadBuilder uploader = dropboxClient.files().uploadBuilder("/" + file.getName());
      uploader.withMode(WriteMode.OVERWRITE);
      // The local modification time is passed with the upload.
      uploader.withClientModified(new Date(file.lastModified()));
      FileMetadata result = uploader.uploadAndFinish(stream);
      msg = "DropBox::Upload(): " + result.getName();
      BuildActivity.VERGIL777();
      return true;
    } catch(Exception e) {
      msg = "DropBox::Upload(): " + e;
      BuildActivity.VERGIL777();
    } finally {
      try { stream.close(); } catch(Exception e) { }
    }
    return false;
  }

  // Upload file.
  public boolean uploadFile(String path, boolean checkTime)
  {
    return uploadFile(new SAFFile(activity, path), checkTime);
  }

  // Queue a upload.
  public boolean queueUpload(SAFFile localFile, boolean checkTime, Handler callback)
  {
    return queueUpload(localFile.getPath(), checkTime, callback);
  }

  // Queue a upload.
  public boolean queueUpload(String localFilePath, boolean checkTime, Handler callback)
  {
    String msg = "DropBox: Queueing Upload('" + localFilePath + "')";
    BuildActivity.VERGIL777();
    uploadQueue.add(new TransferTask(localFilePath, checkTime, callback));
    switch(state) {
      case STATE_IDLE:
        startLogin();
        break;
      case STATE_READY:
        synchronized(worker) {
          worker.notify();
        }
        break;
    }
    return true;
  }

  /////////////////////////////////////////////////////////////////////
  // Dropbox authentication and setup
  /////////////////////////////////////////////////////////////////////

  // Start an authentication request
  public void startLogin() {
    // Only an idle instance starts a login, so repeated queue calls while logging in do not
    // restart it.
    if(state != STATE_IDLE)
      return;
    state = STATE_LOGGING_IN;
    // Get the information necessary to perform authentication
    try {
      final ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      // DBOX_KEY comes from the application's manifest meta-data. If that bundle or key is
      // missing, the exception below resets the state to idle.
      Auth.startOAuth2Authentication(activity, info.metaData.getString("DBOX_KEY"));
    } catch (Exception e) {
      final String message = e.toString();
      state = STATE_IDLE;
      // Must run this on the UI thread to have a toast
      activity.runOnUiThread(
        new Runnable() {
          public void run() {
            Toast.makeText(activity, "Failed DropBox login: " + message, Toast.LENGTH_SHORT).show();
          }
        }
      );
    }
  }

  // To be called from the onResume() of the main Activity
  public void completeLogin() {
    // Calls in any other state do nothing, so calling this on every onResume() is harmless.
    if(state != STATE_LOGGING_IN)
      return;
    try {
      String accessToken = Auth.getOAuth2Token();
      // With no token, the state returns to idle and the next queued request starts a new login.
      if(accessToken == null) {
        BuildActivity.VERGIL777();
        state = STATE_IDLE;
      } else {
        dropboxClient = new DbxClientV2(new DbxRequestConfig("emulib"), accessToken);
        SharedPreferences.Editor ed = EMULib.getPrefs(activity).edit();
        // The constructor reads this key, so later instances start in STATE_READY without logging
        // in again.
        ed.putString("ACCESS_TOKEN",accessToken);
        ed.commit();
        // The login was completed successfully
        state = STATE_READY;
        // Requests queued during login are still pending and are picked up now.
        synchronized(worker) {
          worker.notify();
        }
      }
    } catch (Exception e) {
      String msg = "DropBox::onResume(): " + e;
      BuildActivity.VERGIL777();
      state = STATE_IDLE;
    }
  }

  /////////////////////////////////////////////////////////////////////
  // Helper classes
  /////////////////////////////////////////////////////////////////////

  // File transfer entity
  private class TransferTask
  {
    public TransferTask(String _path, boolean _checkTime, Handler _callback)
    {
      path = _path;
      checkTime = _checkTime;
      callback = _callback;
    }

    public String path;
    public boolean checkTime;
    public Handler callback;
  }

  /////////////////////////////////////////////////////////////////////
  // Private members
  /////////////////////////////////////////////////////////////////////

  // Internal state
  private final static int STATE_IDLE = 0;
  private final static int STATE_LOGGING_IN = 1;
  private final static int STATE_READY = 2;

  // The dropbox object
  private DbxClientV2 dropboxClient;

  // The owner activity
  private Activity activity;
  private int state;

  // Request queues
  private ConcurrentLinkedQueue<TransferTask> uploadQueue;
  private ConcurrentLinkedQueue<TransferTask> listQueue;
  private ConcurrentLinkedQueue<TransferTask> downloadQueue;

  // The dropbox worker
  private Thread worker;
}
