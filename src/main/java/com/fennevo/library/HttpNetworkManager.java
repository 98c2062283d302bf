/*
 * Sends form-encoded HTTP POST and GET requests, reads a remote file's size and downloads a file
 * to disk, reporting each outcome through listener callbacks with integer error codes. The
 * asynchronous methods do the network work in an AsyncTask and call onComplete or onError from
 * onPostExecute, while postNoneThread does everything on the caller's thread. A shared singleton's
 * urlCache holds each URL with a request in flight, so a second call for that URL fails with
 * ERROR_DUPLICATION_URL until the first finishes or a delayed removal clears it. Bodies are read
 * by convertStreamToString, and the GET and synchronous POST results are also URL-decoded.
 */
package com.fennevo.library;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.params.HttpConnectionParams;

public class HttpNetworkManager {
  /**
   * Charset for form bodies, query strings and URL-decoding of responses; it is read at each call,
   * so a change affects only requests started afterwards.
   */
  public static String ENCODING = "UTF-8";
  /**
   * Milliseconds (10000 is 10 s). Used as the connect timeout, as the socket read timeout on the
   * POST paths, and as the delay before a URL's duplicate-guard entry is dropped.
   */
  public static int CONNECTION_TIMEOUT = 10000;
  /**
   * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
   * constructed instance.
   */
  private volatile static HttpNetworkManager uniqueInstance = null;
  /**
   * Keyed by the URL string exactly as passed, before any query is appended, so two GETs to one
   * base URL with different pairs count as duplicates.
   */
  public HashMap<String, HttpNetworkListener> urlCache = new HashMap<String, HttpNetworkListener> ();

  /**
   * ERROR_NONE (-1) marks success; onError only ever receives one of the other three codes.
   */
  public interface HttpNetworkListener {
    public static final int ERROR_NONE = -1;
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROR_DUPLICATION_URL = 2;
    public static final int ERROR_EXCEPTION = 3;

    public void onComplete(String result);

    public void onError(int errorCode);
  }

  /**
   * onProgress gets a whole percentage from 0 to 100, and onError gets HttpNetworkListener error
   * codes.
   */
  public interface HttpFileDownLoadListener {
    public void onProgress(int progress);
    public void onComplete(String result);
    public void onError(int errorCode);
  }

  /**
   * Double-checked locking: the lock is taken only while no instance exists, and the second check
   * stops two threads that both passed the first from building two instances.
   */
  public static HttpNetworkManager getInstance() {
    if (uniqueInstance == null) {
        synchronized (HttpNetworkManager.class) {
            if (uniqueInstance == null) {
                uniqueInstance = new HttpNetworkManager();
            }
        }
    }

    return uniqueInstance;
  }

  /**
   * Uses new Handler(), so it must be called on a thread with a Looper; results arrive on the main
   * thread. The body is not URL-decoded here, unlike getExecute and postNoneThread.
   */
  public static void postExecute(final String url, final List<NameValuePair> pairs, final HttpNetworkListener listener) {
    final HttpNetworkManager manager = getInstance();
    if (manager.urlCache.get(url) == null) {
      manager.urlCache.put(url, listener);

      AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
        // Written in doInBackground and read in onPostExecute; AsyncTask orders the first before
        // the second.
        int errorCode = HttpNetworkListener.ERROR_NONE;

        @Override
        protected String doInBackground(Void... params) {
          String result = "";
          
          AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
          HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
          HttpConnectionParams.setSoTimeout(client.getParams(), CONNECTION_TIMEOUT);

          try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, ENCODING);
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            // Asks the server to close the connection after replying, so no connection is kept for
            // reuse.
            post.setHeader("Connection", "close");

            HttpResponse response = client.execute(post);
            HttpEntity resultEntity = response.getEntity();
            if (resultEntity != null) {
              InputStream instream = resultEntity.getContent();
              result = convertStreamToString(instream);
              instream.close();
            }
          } catch (SocketTimeoutException e) {
            errorCode = HttpNetworkListener.ERROR_TIMEOUT;
          } catch (Exception e) {
            errorCode = HttpNetworkListener.ERROR_EXCEPTION;
          }

          // Reached on success and failure alike because every exception is caught above.
          client.close();
          return result;
        }

        @Override
        protected void onPostExecute(String result) {
          // Removed before the callback so the listener may start a new request for the same URL
          // from inside onComplete or onError.
          manager.urlCache.remove(url);
          if (errorCode == HttpNetworkListener.ERROR_NONE)
            listener.onComplete(result);
          else
            listener.onError(errorCode);
        }
      };

      // From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
      // chosen to let requests run in parallel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      else
        asyncTask.execute();

      //이전 URL 정보의 Exception 에러 처리 때문에 지울수 있게 해야함.
      Handler handler = new Handler();
      // After CONNECTION_TIMEOUT the guard is cleared even if the task is still running, letting a
      // new request for the URL start; if the task already finished, the remove finds nothing.
      handler.postDelayed(new Runnable() {
        public void run() {
          manager.urlCache.remove(url);
        }
      }, CONNECTION_TIMEOUT);
    } else {
      // Reported at once on the caller's thread; no request is sent.
      listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
    }
  }

  /**
   * Blocks the calling thread for the whole request and calls the listener on that same thread; it
   * skips the urlCache guard.
   */
  public static void postNoneThread(String url, List<NameValuePair> pairs, HttpNetworkListener listener) {
    String result = "";
    int errorCode = HttpNetworkListener.ERROR_NONE;

    AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
    HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(client.getParams(), CONNECTION_TIMEOUT);

    try {
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, ENCODING);
      HttpPost post = new HttpPost(url);
      post.setEntity(entity);
      post.setHeader("Connection", "close");

      HttpResponse response = client.execute(post);
      HttpEntity resultEntity = response.getEntity();
      if (resultEntity != null) {
        InputStream instream = resultEntity.getContent();
        // Decoding turns "+" into a space and %xx into bytes; a malformed % sequence throws
        // IllegalArgumentException, which ends as ERROR_EXCEPTION.
        result = URLDecoder.decode(convertStreamToString(instream), ENCODING);
        instream.close();
      }
    } catch (SocketTimeoutException e) {
      errorCode = HttpNetworkListener.ERROR_TIMEOUT;
    } catch (Exception e) {
      errorCode = HttpNetworkListener.ERROR_EXCEPTION;
    }

    client.close();
    if (errorCode == HttpNetworkListener.ERROR_NONE)
      listener.onComplete(result);
    else
      listener.onError(errorCode);
  }

  public static void getExecute(final String url, final List<NameValuePair> pairs, final HttpNetworkListener listener) {
    final HttpNetworkManager manager = getInstance();
    if (manager.urlCache.get(url) == null) {
      manager.urlCache.put(url, listener);

      AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
        int errorCode = HttpNetworkListener.ERROR_NONE;

        @Override
        protected String doInBackground(Void... params) {
          String result = "";

          AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
          // Only the connect timeout is set on this path; no socket read timeout is configured
          // here.
          HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);

          try {
            // For example pairs a=1 and b="x y" give "a=1&b=x+y", so the request goes to url +
            // "?a=1&b=x+y"; empty pairs leave a bare trailing "?".
            String paramString = URLEncodedUtils.format(pairs, ENCODING);
            String newUrl = url + "?" + paramString;
            HttpGet get = new HttpGet(newUrl);

            HttpResponse response = client.execute(get);
            HttpEntity resultEntity = response.getEntity();
            if (resultEntity != null) {
              InputStream instream = resultEntity.getContent();
              result = URLDecoder.decode(convertStreamToString(instream), ENCODING);
              instream.close();
            }
          } catch (SocketTimeoutException e) {
            errorCode = HttpNetworkListener.ERROR_TIMEOUT;
          } catch (Exception e) {
            errorCode = HttpNetworkListener.ERROR_EXCEPTION;
          }

          client.close();
          return result;
        }

        @Override
        protected void onPostExecute(String result) {
          manager.urlCache.remove(url);
          if (errorCode == HttpNetworkListener.ERROR_NONE)
            listener.onComplete(result);
          else
            listener.onError(errorCode);
        }
      };

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      else
        asyncTask.execute();
    } else {
      listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
    }
  }

  /**
   * Reports the remote content length in whole mebibytes as a string through onComplete.
   */
  public static void getFileSize(final String url, final HttpNetworkListener listener) {
    final HttpNetworkManager manager = getInstance();
    if (manager.urlCache.get(url) == null) {
      manager.urlCache.put(url, listener);

      AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
        int errorCode = HttpNetworkListener.ERROR_NONE;

        @Override
        protected String doInBackground(Void... params) {
          String result = "0";

          try {
            URL fileUrl = new URL(url);

            URLConnection connection = fileUrl.openConnection();
            connection.connect();

            // getting file length
            int lengthOfFile = connection.getContentLength();
            // Integer division truncates: 5,500,000 bytes gives 5371 then 5, so "5". Files under 1
            // MiB give "0", and an unknown length (-1) also gives "0".
            result = String.valueOf(lengthOfFile / 1024 / 1024);
          } catch (IOException e) {
            e.printStackTrace();
            errorCode = HttpNetworkListener.ERROR_EXCEPTION;
          } catch (Exception e) {
            e.printStackTrace();
            errorCode = HttpNetworkListener.ERROR_EXCEPTION;
          }
          return result;
        }

        @Override
        protected void onPostExecute(String result) {
          manager.urlCache.remove(url);
          if (errorCode == HttpNetworkListener.ERROR_NONE)
            listener.onComplete(result);
          else
            listener.onError(errorCode);
        }
      };

      // Plain execute(), so on Honeycomb and later this task queues behind other serially executed
      // AsyncTasks.
      asyncTask.execute();

      // Same delayed clearing of the guard as in postExecute.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          manager.urlCache.remove(url);
        }
      }, CONNECTION_TIMEOUT);
    } else {
      listener.onError(HttpNetworkListener.ERROR_DUPLICATION_URL);
    }
  }

  /**
   * No urlCache guard, so repeated calls for one URL or path all run concurrently.
   */
  public static void getFileDownload(final String url, final String filePath, final HttpFileDownLoadListener listener) {
    AsyncTask<Void, Integer, String> asyncTask = new AsyncTask<Void, Integer, String>() {
      int errorCode = HttpNetworkListener.ERROR_NONE;

      @Override
      protected String doInBackground(Void... params) {
        String result = "0";
        InputStream input = null;
        OutputStream output = null;

        try {
          URL fileUrl = new URL(url);

          URLConnection connection = fileUrl.openConnection();
          // This connection supplies only the length; the body is read through a second connection
          // opened by openStream below.
          connection.connect();

          // getting file length
          int lengthOfFile = connection.getContentLength();

          // input stream to read file - with 8k buffer
          input = new BufferedInputStream(fileUrl.openStream());

          // Output stream to write file
          output = new FileOutputStream(filePath);

          // Each read copies at most 1024 bytes, the unit in which progress is recomputed.
          byte data[] = new byte[1024];

          long total = 0;
          int count;

          // Progress example: 512 of 2048 bytes gives 51200 / 2048 = 25. total is a long, so total
          // * 100 does not overflow for files past about 21 MB.
          while ((count = input.read(data)) != -1) {
            total += count;
            // publishing the progress, when the length is known (-1 when it is not)....
            // After this onProgressUpdate will be called
            if (lengthOfFile > 0)
              publishProgress((int) ((total * 100) / lengthOfFile));

            // writing data to file
            output.write(data, 0, count);
          }

          // flushing output
          output.flush();

          // closing streams
          output.close();
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
          errorCode = HttpNetworkListener.ERROR_EXCEPTION;
        } catch (Exception e) {
          e.printStackTrace();
          errorCode = HttpNetworkListener.ERROR_EXCEPTION;
        } finally {
          // Closes the streams too when the copy failed; a second close does nothing.
          try {
            // Closing an already closed FileOutputStream or BufferedInputStream has no effect, so
            // the success path is unaffected.
            if (output != null) output.close();
            if (input != null) input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // Always "0"; a failed download sets errorCode, so onError fires instead of onComplete.
        return result;
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
        // Runs on the main thread, delivering the latest percentage passed to publishProgress.
        listener.onProgress(progress[0]);
      }

      @Override
      protected void onPostExecute(String result) {
        // The listener learns nothing beyond "0" on success; the file at filePath holds the data.
        if (errorCode == HttpNetworkListener.ERROR_NONE)
          listener.onComplete(result);
        else
          listener.onError(errorCode);
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    else
      asyncTask.execute();
  }

  /**
   * Joins lines with "\n", so the result gains a trailing newline and CRLF becomes LF. Decodes
   * with the platform default charset and always closes the stream. A failed read is thrown on, so
   * a body cut short is not returned as if complete.
   */
  public static String convertStreamToString(InputStream is) throws IOException {
    // No charset is passed, so bytes are decoded with the platform default regardless of ENCODING.
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }
}
