/*
 * Fetches the PC clipboard over an encrypted socket connection and hands it to the host's
 * clipboard storage as a string. taskEntry connects, streams the raw clipboard into a temp file in
 * the cache directory, reads it back as UTF-8 text capped at PARCEL_LIMIT_LENGTH encoded bytes,
 * then deletes the file and passes the text on. Every path of taskEntry returns null. initTask
 * shows a transfer notification, and both onComplete and onCancelled tell the storage monitor to
 * clear resources and stop the transfer.
 */
package com.alverio.qicoDirect.task.socket;

import android.content.Context;
import android.os.Looper;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.socket.SocketKey;
import com.alverio.qicoDirect.task.ITaskWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public class SocketTaskWrapperGetPcClipBoard extends SocketTaskWrapper
{
  /**
   * Set only during taskEntry; the finally block closes it and resets it to null.
   */
  private ServerConnection mServerConnection;

  private static final String CLIPBOARD_FILE = "clipboard.tmp";

  /**
   * Upper bound on the encoded byte length of the string handed to clipboard storage, not on its
   * character count.
   */
  private static final int PARCEL_LIMIT_LENGTH = 256 * 1024; //bytes

  SocketTaskWrapperGetPcClipBoard(IPscSession pscSession)
  {
    super(pscSession, ITaskWrapper.TaskId.GetPcClipboard, ITaskWrapper.TaskPriority.PriorityHigh);
  }

  @Override
  public void initTask()
  {
    super.initTask();
    Timber.d("START_GET_PC_CLIPBOARD");
    getPscSession().getHost().getUserNotification().showNotificationForGetPcClipBoard();// Notification for android to show data transfer
  }

  @Override
  public void onComplete()
  {
    super.onComplete();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();
  }

  @Override
  public void onCancelled()
  {
    super.onCancelled();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();
  }

  @Override
  public Object taskEntry()
  {
    File f = null;
    try {
      InetSocketAddress serverAddress = getServerAddress();
      byte[] sharedSecret = SocketKey.getInstance().getSharedSecret();
      mServerConnection = new ServerConnection(serverAddress, getPscSession().getHost().getEncryptUuid(), sharedSecret);

      // Connect failures, including timeouts, are only logged and end the task with null, without
      // the network status report sent by the outer catch.
      boolean connectionResult = false;
      try {
        connectionResult = mServerConnection.connect();
      } catch (IoTimeoutException e) {
        Timber.d(e);
      } catch (IOException e) {
        Timber.d(e);
      }

      if (!connectionResult) {
        Timber.d("Unable to connect");
        return null;
      }

      ServerConnection.Clipboard clipboard = mServerConnection.getClipboard();
      //store raw in cache dir
      f = createClipboardFile(getPscSession().getContext());
      if (f == null) {
        Timber.d("clipboard, unable to create temp file");
        return null;
      }
      try (FileOutputStream out = new FileOutputStream(f)) {
        try (FileChannel fcout = out.getChannel()) {
          TaskResultCode result = clipboard.receiveClipboard(fcout);
          out.flush();
          out.close();
          // Any result other than None discards the received data; the finally block still deletes
          // the file.
          if (result != TaskResultCode.None) {
            return null;
          }
        }
      }

      // read the text back, capped at PARCEL_LIMIT_LENGTH bytes
      Timber.d("clipboard, length, %s", f.length());
      CharBuffer buf = CharBuffer.wrap(new char[4096]);
      StringBuilder result = new StringBuilder();
      int remain = PARCEL_LIMIT_LENGTH;
      boolean foundEOF = false;
      try(FileInputStream fis = new FileInputStream(f)) {
        try (InputStreamReader in = new InputStreamReader(fis, StandardCharsets.UTF_8)) {

          // Reads the file in chunks of up to 4096 chars and appends whole chunks while their
          // encoded length fits in remain; a chunk that would overflow is trimmed and ends the
          // loop.
          while (remain > 0 && !foundEOF) {
            while (buf.hasRemaining()) {
              int subresult = in.read();
              if (subresult == -1) {
                foundEOF = true;
                break;
              }
              buf.put((char) subresult);
            }
            // Limits the buffer to the chars actually read and rewinds it, so toString yields only
            // this chunk, which may be short at end of file.
            buf.limit(buf.position());
            buf.rewind();
            String s = buf.toString();
            int subLength = s.getBytes().length;
            if (subLength <= remain) {
              result.append(s);
              remain -= subLength;
              // Resets position and limit so the next chunk refills the full 4096 chars.
              buf.clear();
              continue;
            }
            // binary search for the longest prefix that still fits in the remaining bytes
            int start = 0;
            int end = buf.limit();
            int middle = 0;
            // Finds the longest prefix whose byte length does not exceed remain. For example, with
            // remain 10 and twelve one-byte chars: middle 6 fits, so start 6; middle 9 fits, so
            // start 9; middle 10 equals remain and stops, keeping 10 chars.
            while (start < end) {
              middle = (start+end)/2;
              buf.limit(middle);
              String substring = buf.slice().toString();
              subLength = substring.getBytes().length;
              if (subLength < remain) {
                if (start == middle) break;
                start = middle;
              } else if (subLength == remain || end == middle) {
                break;
              } else {
                end = middle;
              }
            }
            buf.limit(middle);
            result.append(buf.toString());
            break;
          }
        }
      }

      if (!f.delete())
        Timber.d("clipboard, delete file fail");
      // store final string
      String finalString = result.toString();
      Timber.d("clipboard, final string length %s, buffer size %s, limit %s", finalString.length(), finalString.getBytes().length, PARCEL_LIMIT_LENGTH);
      // Looper.prepare throws if the thread already has a Looper, so it runs only when this worker
      // thread has none.
      if (Looper.myLooper() == null)
        Looper.prepare();
      getPscSession().getHost().getClipBoardDataStorage().handleData(finalString);
    }
    catch (Exception e) {
      // Any exception in the transfer is reported as network status 1 instead of propagating.
      getPscSession().getPscPeer().getLeTaskReportStatus().sendNetworkStatus(1);
    }
    finally {
      if (mServerConnection != null) {
        mServerConnection.close();
        mServerConnection = null;
      }
      // Covers early returns and exceptions; on the success path the file is already gone, so
      // exists() skips a second delete.
      if (f != null && f.exists() && !f.delete())
        Timber.d("clipboard, delete file fail");
    }
    return null;
  }

  private File createClipboardFile(Context context) throws IOException
  {
    File cacheDir = context.getCacheDir();
    File f = new File(cacheDir, CLIPBOARD_FILE);
    //ensure it does not exist
    if (f.exists()) {
      if (!f.delete()) {
        Timber.d("clipboard, delete file fail");
        return null;
      }
    }
    if (!f.createNewFile()) {
      Timber.d("clipboard, create temp file fail");
      return null;
    }
    // Backup cleanup in case neither delete in taskEntry runs.
    f.deleteOnExit();
    return f;
  }

}
